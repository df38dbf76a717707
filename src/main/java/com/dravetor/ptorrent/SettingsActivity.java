/*
 * Shows the preferences declared in R.xml.preferences and, each time the screen pauses, copies the
 * stored network-usage choice into the application.
 */
package com.dravetor.ptorrent;

import android.os.Bundle;

import com.dravetor.ptorrent.base.PreferenceBaseActivity;
import com.dravetor.ptorrent.pro.R;

/**
 * The settings screen: default save folder, sequential download, force English and network usage.
 */
public class SettingsActivity extends PreferenceBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PTorrentApplication app = (PTorrentApplication) getApplication();
        // The stored value is a numeric string, "4" when unset; a value that is not a number makes
        // parseInt throw.
        app.setNetworkUsage(Integer.parseInt(getPreferenceManager().getSharedPreferences()
                .getString(getString(R.string.pref_key_networkUsage), "4")));
    }
}
