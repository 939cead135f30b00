/*
 * Preference screen inflated from the preferences XML resource. Back shows a progress dialog held
 * in a static field and then finishes; onDestroy dismisses the dialog and clears the field. Search
 * requests are refused.
 */
package com.fenvidex.dice3d;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;

public class DicePrefActivity extends PreferenceActivity {

    static ProgressDialog progressDialog;

    public static void dismissProgress() {
        // The isShowing check makes a second call, after the dialog is already gone, do nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            progressDialog =
                ProgressDialog.show(this, getString(R.string.progress_title),
                                    getString(R.string.progress_summary),
                                    false);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        dismissProgress();
        progressDialog = null;
        super.onDestroy();
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false tells the framework that no search was started, so search is blocked
        // here.
        return false;
    }
}
