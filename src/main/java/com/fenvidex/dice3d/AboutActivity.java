/*
 * Shows an about screen whose button replaces the layout with a WebView loading the more-games URL
 * from string resources. Pressing Back shows a progress dialog, keeps it in a static field and
 * finishes the activity. Later, onDestroy or any caller of dismissProgress closes that dialog.
 */
package com.fenvidex.dice3d;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class AboutActivity extends Activity implements View.OnClickListener {

    static ProgressDialog progressDialog;

    public static void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void onClick(View v) {
        WebView webView = new WebView(this);
        webView.loadUrl(getResources().getString(R.string.more_games_url));
        setContentView(webView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutactivity);

        Button moreGamesButton = findViewById(R.id.moregames);
        moreGamesButton.setOnClickListener(this);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The dialog is held in a static field so that code outside this instance can close it
            // through dismissProgress after finish has been called.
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
        // Cleared so that the static field stops referencing a dialog built on this destroyed
        // activity.
        progressDialog = null;
        super.onDestroy();
    }
}
