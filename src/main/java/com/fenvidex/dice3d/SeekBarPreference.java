/*
 * Preference that shows its title, a SeekBar and a value label in a vertical layout, storing an
 * int under its key. The maximum comes from the XML attribute read through Styleable. The initial
 * value is either restored from storage or taken from the default and persisted. Each bar change
 * is rounded to stepSize and offered to the change listener; if accepted it is saved and shown,
 * otherwise the bar goes back to the last accepted value.
 */
package com.fenvidex.dice3d;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends Preference implements
        SeekBar.OnSeekBarChangeListener {
    /**
     * The range is 0 to 200 in steps of 1 by default, and both XML constructors replace maxValue.
     */
    public int maxValue = 200;
    public int stepSize = 1;

    /**
     * Last accepted value, declared as a float but only ever assigned ints.
     */
    private float currentValue = 50;

    private TextView valueText;
    private LinearLayout container;
    private TextView titleText;
    private SeekBar seekBar;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray preferenceAttrs = context.obtainStyledAttributes(attrs,
                Styleable.SeekBarPreference);
        // 200 is used when the maximum is absent.
        maxValue = preferenceAttrs.getInteger(Styleable.SeekBarPreference_maximum, 200);
        preferenceAttrs.recycle();
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray preferenceAttrs = context.obtainStyledAttributes(attrs,
                Styleable.SeekBarPreference);
        maxValue = preferenceAttrs.getInteger(Styleable.SeekBarPreference_maximum, 200);
        preferenceAttrs.recycle();
    }

    /**
     * This constructor reads no attributes, so maxValue stays at 200.
     */
    public SeekBarPreference(Context context) {
        super(context);
    }

    /**
     * Clamps to 0 through maxValue, then rounds to the nearest multiple of stepSize; with stepSize
     * 5, 12 gives round(2.4) * 5 = 10 and 13 gives 15. stepSize must be non-zero, or the modulo
     * throws ArithmeticException.
     */
    private int clampAndSnap(int targetPosition) {
        int res;
        if (targetPosition > maxValue)
            res = maxValue;
        else if (targetPosition < 0)
            res = 0;
        else {
            if (targetPosition % stepSize == 0)
                res = targetPosition;
            else
                res = Math.round((float) targetPosition / stepSize) * stepSize;
        }
        return res;
    }

    /**
     * commit writes the value synchronously on the calling thread.
     */
    private void persistValue(int newValue) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(getKey(), newValue);
        editor.commit();
    }

    /**
     * Builds the view once and then returns that same container on every call, without using
     * convertView.
     */
    @Override
    public View getView(View convertView, ViewGroup parent) {
        if (container == null)
            return onCreateView(parent);
        return container;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // Build the title, seek bar and value label
        container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);

        titleText = new TextView(getContext());
        titleText.setText(getTitle());
        titleText.setTextSize(24);
        titleText.setGravity(Gravity.LEFT);

        seekBar = new SeekBar(getContext());
        // On 1.x releases the seek bar maximum is set one higher
        String versionRelease = Build.VERSION.RELEASE;
        if (versionRelease.startsWith("1."))
            seekBar.setMax(maxValue + 1);
        else
            seekBar.setMax(maxValue);

        // Seeded from currentValue, which holds the last restored or accepted value.
        seekBar.setProgress((int) currentValue);
        seekBar.setOnSeekBarChangeListener(this);

        valueText = new TextView(getContext());
        valueText.setTextSize(12);
        valueText.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
        valueText.setPadding(2, 5, 0, 0);

        // The dice count is stored 0-based, so it is shown one higher
        if (getKey().equals("diceCountV6"))
            valueText.setText("" + (seekBar.getProgress() + 1));
        else
            valueText.setText("" + seekBar.getProgress());

        container.addView(titleText);
        container.addView(seekBar);
        container.addView(valueText);
        container.setId(android.R.id.widget_frame);

        return container;
    }

    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent) {
        super.onDependencyChanged(dependency, disableDependent);

        // Enable or disable the widgets to follow the dependency
        if (container != null) {
            titleText.setEnabled(!disableDependent);
            seekBar.setEnabled(!disableDependent);
            valueText.setEnabled(!disableDependent);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray ta, int index) {
        // Reads the XML default, or 50 if it is missing, and passes it through clampAndSnap.
        return clampAndSnap(ta.getInt(index, 50));
    }

    /**
     * Rounds to the nearest step, for example 7 with stepSize 5 becomes 5, then either reverts or
     * accepts and stores the result.
     */
    public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
        int targetPosition;
        targetPosition = Math.round((float) newValue / stepSize) * stepSize;
        if (!callChangeListener(targetPosition)) {
            // Revert back to original setting
            seek.setProgress((int) currentValue);
        } else {
            seek.setProgress(targetPosition);
            this.currentValue = targetPosition;

            // The dice count is stored 0-based, so it is shown one higher
            if (getKey().equals("diceCountV6"))
                valueText.setText("" + (targetPosition + 1));
            else
                valueText.setText("" + targetPosition);

            // Each accepted change is written to storage at once.
            persistValue(targetPosition);
        }
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        int temp;
        if (restore)
            temp = getPersistedInt(50);
        else
            temp = (Integer) defaultValue;

        if (!restore)
            persistInt(temp);
        currentValue = temp;
    }

    /**
     * Left empty because the listener interface requires these methods.
     */
    public void onStartTrackingTouch(SeekBar seek) {
    }

    public void onStopTrackingTouch(SeekBar seek) {
    }
}
