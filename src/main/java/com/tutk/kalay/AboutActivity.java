/*
 * Shows a fixed about page: a custom title bar, the launcher icon, the app name and a version
 * line.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * About page: the app's name and version, from BuildConfig.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar bar = getActionBar();
        // The custom title view is installed before setContentView, and bar_text is found in that
        // title view, not in the page layout.
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setCustomView(R.layout.titlebar);
        ((TextView) findViewById(R.id.bar_text)).setText(getText(R.string.txtAbout));
        // The page layout is set after the title setup. The version text below fills its string's
        // two format arguments with VERSION_NAME, then VERSION_CODE.
        setContentView(R.layout.about_activity);

        ((ImageView) findViewById(R.id.imgAppIcon)).setImageResource(R.drawable.ic_launcher);
        ((TextView) findViewById(R.id.txtAppName)).setText(getText(R.string.app_name));
        ((TextView) findViewById(R.id.txtVersion)).setText(
                getString(R.string.txtVersion, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
    }
}
