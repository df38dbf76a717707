/*
 * Dialog button handler that records EULA acceptance in default preferences, on the application
 * and on the shared ChangeLogHelper, then opens the change log.
 */
package com.dravetor.ptorrent;

import android.content.DialogInterface;
import android.content.SharedPreferences;

final class AcceptClickListener implements DialogInterface.OnClickListener {
	final ChangeLogHelper helper;

	AcceptClickListener(ChangeLogHelper helper) {
		this.helper = helper;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Mark Eula as Accepted
		final SharedPreferences.Editor editor = helper.prefs.edit();
		editor.putBoolean(helper.eulaAcceptedKey, true);
		editor.apply();

		helper.app.eulaAccepted = true;
		helper.app.onEulaAccepted();

		// Set before showChangeLog so that the change log's OK button will post its follow-up
		// message.
		helper.eulaAccepted = true;

		helper.showChangeLog();
	}

}
