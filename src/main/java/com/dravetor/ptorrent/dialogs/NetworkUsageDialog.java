/*
 * Lets the user pick which network types the client may use. Checking a radio button shows its
 * label in a toast and maps it to a code from 0 to 4. The code is stored as a string in the
 * networkUsage preference and passed to setNetworkUsage, and then the dialog closes.
 */
package com.dravetor.ptorrent.dialogs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.dravetor.ptorrent.PTorrentApplication;
import com.dravetor.ptorrent.pro.R;

public final class NetworkUsageDialog extends DialogFragment implements RadioGroup.OnCheckedChangeListener {

	/**
	 * Not static here, unlike the other dialogs; assigned in onCreate.
	 */
	PTorrentApplication application = null;

	View dialogView = null;

	RadioButton selectedButton = null;

	RadioGroup radioGroup = null;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    application = (PTorrentApplication) getActivity().getApplication();
	}


	@Override
	public final View onCreateView(
			final LayoutInflater inflater, 
			final ViewGroup container,
			final Bundle savedInstanceState) {
		// Inflated without a parent, so the layout's own root parameters apply.
		dialogView = inflater.inflate(R.layout.select_network_usage_dialog, null, false);
		radioGroup = (RadioGroup) dialogView.findViewById(R.id.radiogroup_selectNetworkUsage);
		radioGroup.setOnCheckedChangeListener(this);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialogView;
	}

	/**
	 * Fires on the first check of any button, so one tap both applies the choice and closes the
	 * dialog.
	 */
	public final void onCheckedChanged(final RadioGroup group, final int checkedId) {
		selectedButton = (RadioButton) dialogView.findViewById(checkedId);
		Toast.makeText(getContext(), selectedButton.getText(), Toast.LENGTH_LONG).show();
		// An id outside the switch keeps 0, the same code as the wifi-only button.
		int inetUsage = 0;
		switch(selectedButton.getId()) {
		case R.id.radio_any_available_connection:
			inetUsage = 4;
			break;
		case R.id.radio_ethernet_only:
			inetUsage = 3;
			break;
		case R.id.radio_mobile_only:
			inetUsage = 2;
			break;
		case R.id.radio_wifi_and_wimax_only:
			inetUsage = 1;
			break;
		case R.id.radio_wifi_only:
			inetUsage = 0;
			break;
		}
		// Stored as a string, not an int, in the default shared preferences; apply writes it
		// asynchronously.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(getString(R.string.pref_key_networkUsage), Integer.toString(inetUsage));
		editor.apply();
		// The engine is updated right away, so no restart is needed.
		application.setNetworkUsage(inetUsage);
		dismiss();
	}
}
