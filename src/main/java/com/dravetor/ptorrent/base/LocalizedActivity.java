/*
 * Base activity that finishes itself when the finish-all broadcast arrives. On creation it
 * switches the base context's resource locale to English when the force-English preference is set,
 * or else to the device's default language. The receiver lives from onCreate to onDestroy.
 */
package com.dravetor.ptorrent.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.dravetor.ptorrent.pro.R;

import java.util.Locale;

public class LocalizedActivity extends android.support.v7.app.AppCompatActivity {

    BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(getString(R.string.action_intent_finish_all_activities)))
                finish();
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);

	{
	    IntentFilter filter;
	    filter = new IntentFilter();
	    filter.addAction(getString(R.string.action_intent_finish_all_activities));
	    // Each onCreate registers the receiver and it is paired with the unregister in onDestroy,
	    // so each instance must reach both calls.
	    registerReceiver(finishReceiver, filter);
	}

	SharedPreferences prefs;
	prefs = PreferenceManager.getDefaultSharedPreferences(this);

	boolean forceEnglish = prefs.getBoolean(getString(R.string.pref_key_force_english_language), false);

	String lang = null;

	if (forceEnglish)
	    lang = getString(R.string.language_english);
	else
	    lang = Locale.getDefault().getLanguage();

	Configuration config = getBaseContext().getResources().getConfiguration();

	// The configuration is updated only when the language differs. For example, with force-English
	// on and the resources still in the device language, the English locale is applied; on later
	// activities the languages already match and the update is skipped.
	if (!config.locale.getLanguage().equals(lang)) {
	    config.locale = new Locale(lang);
	    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	}

    }

    @Override
    public void onDestroy() {

	unregisterReceiver(finishReceiver);

	super.onDestroy();
    }


}
