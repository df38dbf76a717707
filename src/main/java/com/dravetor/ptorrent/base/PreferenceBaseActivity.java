/*
 * Base for preference screens that closes itself when the finish-all broadcast is received, using
 * a receiver registered in onCreate and unregistered in onDestroy. Unlike LocalizedActivity, it
 * applies no locale change.
 */
package com.dravetor.ptorrent.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.dravetor.ptorrent.pro.R;

public class PreferenceBaseActivity extends PreferenceActivity {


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
	    IntentFilter filter = new IntentFilter();
	    filter.addAction(getString(R.string.action_intent_finish_all_activities));
	    registerReceiver(finishReceiver, filter);
	}
    }

    @Override
    public void onDestroy() {

	// Unregistered before super.onDestroy, matching the single registration in onCreate.
	unregisterReceiver(finishReceiver);

	super.onDestroy();
    }


}
