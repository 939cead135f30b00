/*
 * Robolectric tests of the preferences and about screens. The preferences screen must list every
 * setting key; its size seek bar writes its progress straight into shared preferences, and back
 * finishes the screen while leaving its static progress dialog showing. The about screen loads the
 * more-games URL into a WebView that becomes the content's first child; back finishes it, and
 * destroying it dismisses its static dialog and clears the field.
 */
package com.fenvidex.dice3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * A single down event for the Back key, shared by both tests.
     */
    static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    @Test
    public void preferencesListEverySettingStoreSeekBarMovesAndGoBack() {
        DicePrefActivity screen = Robolectric.buildActivity(DicePrefActivity.class).setup().get();
        for (String key : new String[] { "diceCountV6", "diceSizeV6", "shakeSensitivityV6",
                                         "vibrateStrengthV6", "soundVolumeV6", "pref_vibrateV6",
                                         "fullScreenV6", "gravityV6", "showBgImageV6", "tapV6",
                                         "seeThroughV6", "showScoreV6", "maxImpulseForceV6",
                                         "maxForceV6" }) {
            // The key is the failure message, so a missing preference is named.
            assertNotNull(key, screen.findPreference(key));
        }
        SeekBarPreference size = (SeekBarPreference) screen.findPreference("diceSizeV6");
        // getView builds a row of the preference's own; its child 1 is the seek bar.
        ViewGroup row = (ViewGroup) size.getView(null, new ListView(screen));
        SeekBar bar = (SeekBar) row.getChildAt(1);
        assertEquals(20, bar.getMax());
        bar.setProgress(14);
        // Moving the bar stores its progress at once, as an int under the preference's key.
        assertEquals(14, screen.getPreferenceManager().getSharedPreferences()
            .getInt("diceSizeV6", 0));

        // Volume keys are not consumed, so the system can still change the volume.
        assertFalse(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
                                     new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertTrue(screen.isFinishing());
        // Back leaves the static progress dialog up, so the test dismisses it afterwards.
        assertTrue(DicePrefActivity.progressDialog.isShowing());
        DicePrefActivity.dismissProgress();
    }

    @Test
    public void aboutShowsMoreGamesInAWebViewAndGoesBack() {
        ActivityController<AboutActivity> controller =
            Robolectric.buildActivity(AboutActivity.class).setup();
        AboutActivity about = controller.get();
        about.findViewById(R.id.moregames).performClick();
        WebView web = (WebView) ((ViewGroup) about.findViewById(android.R.id.content))
            .getChildAt(0);
        assertEquals(about.getString(R.string.more_games_url),
                     shadowOf(web).getLastLoadedUrl());

        about.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertTrue(about.isFinishing());
        // The dialog is kept locally because destroy sets the static field to null.
        ProgressDialog shown = AboutActivity.progressDialog;
        assertTrue(shown.isShowing());
        controller.pause().stop().destroy();
        // Taking the activity through pause, stop and destroy must both dismiss the dialog and
        // clear the field.
        assertFalse(shown.isShowing());
        assertNull(AboutActivity.progressDialog);
    }
}
