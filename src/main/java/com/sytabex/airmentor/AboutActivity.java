/*
 * Shows the about layout and fills its version label with the installed package's versionName,
 * formatted through the about_version string.
 */
package com.sytabex.airmentor;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.sytabex.airmentor.ui.AirPlanActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The "About" screen: the app version, then the web site, contact and support texts of the layout.
 */
public class AboutActivity extends AirPlanActivity {
    private static final Logger LOG = LoggerFactory.getLogger(AboutActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set first, or the findViewById on the next line returns null.
        setContentView(R.layout.activity_about);

        TextView tvVersion = (TextView) findViewById(R.id.about_version);
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            tvVersion.setText(getString(R.string.about_version, versionName));
        } catch (PackageManager.NameNotFoundException ex) {
            LOG.error("getPackageInfo failed." + ex.toString());
        }
    }
}
