/*
 * Index constants and attribute-ID arrays for obtainStyledAttributes. Each int array lists one
 * styleable's attributes, and each suffixed constant is that attribute's position in the array and
 * in the returned TypedArray. SeekBarPreference reads its maximum through SeekBarPreference and
 * SeekBarPreference_maximum.
 */
package com.fenvidex.dice3d;

public final class Styleable {
    public static final int Gallery1_android_galleryItemBackground = 0;
    public static final int LabelView_text = 0;
    public static final int LabelView_textColor = 1;
    public static final int LabelView_textSize = 2;
    public static final int SeekBarPreference_maximum = 0;
    public static final int TogglePrefAttrs_android_preferenceLayoutChild = 0;
    public static final int com_admob_android_ads_AdView_backgroundColor = 1;
    public static final int com_admob_android_ads_AdView_isGoneWithoutAd = 4;
    public static final int com_admob_android_ads_AdView_keywords = 2;
    public static final int com_admob_android_ads_AdView_refreshInterval = 3;
    public static final int com_admob_android_ads_AdView_testing = 0;
    public static final int[] Gallery1 = {16842828};
    public static final int[] LabelView = {2130771968, 2130771969, 2130771970};
    public static final int[] SeekBarPreference = {2130771971};
    public static final int[] TogglePrefAttrs = {16842900};
    public static final int[] ViewfinderView = new int[0];
    public static final int[] com_admob_android_ads_AdView = {2130771972, 2130771973, 2130771974, 2130771975,
            2130771976};
}
