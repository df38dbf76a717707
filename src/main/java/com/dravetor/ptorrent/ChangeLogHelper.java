/*
 * Shows the per-version change log dialog and records in default shared preferences that it was
 * shown, while holding the keys and state that the EULA accept and decline listeners read. It must
 * be built with a FragmentActivity whose application is a PTorrentApplication, and
 * AcceptClickListener sets eulaAccepted before it calls showChangeLog.
 */
package com.dravetor.ptorrent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.dravetor.ptorrent.base.RetainedHandlerFragment;
import com.dravetor.ptorrent.pro.R;

public final class ChangeLogHelper {
	String eulaAcceptedKey = "";
	String changeLogShownKey = "";
	PTorrentApplication app;
	SharedPreferences prefs = null;
	PackageInfo packageInfo = null;
	FragmentActivity activity;
	boolean eulaAccepted = false;

	public ChangeLogHelper(FragmentActivity activity) {
		super();

		app = (PTorrentApplication) activity.getApplication();

		this.activity = activity;

		packageInfo = app.getPackageInfo();

		eulaAcceptedKey = this.activity.getString(R.string.eula_prefix);
		// Appending versionCode gives each version its own shown flag, so a flag stored for one
		// version does not carry over to the next.
		changeLogShownKey = this.activity.getString(R.string.change_log_prefix)
				+ packageInfo.versionCode;

		prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
	}

	// Version Changes
	public final void showChangeLog() {

		final String title = activity.getString(R.string.app_name_ptorrent)
				+ activity.getString(R.string.space)
				+ activity.getString(R.string.version) + packageInfo.versionName;
		final String changes = activity
				.getString(R.string.support_development_or_thanks_for_buying)
				+ activity.getString(R.string.new_line)
				+ activity.getString(R.string.new_line)
				+ activity.getString(R.string.changelog);

		// The message starts empty, and the real text is set on the dialog's own message view once
		// show() has returned.
		final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title)
				.setMessage("")
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								// Only when the EULA was accepted through this helper does OK post
								// message 17, after 50 ms, to the handler of the retained fragment
								// tagged "db"; nothing is sent if that fragment is absent.
								if (eulaAccepted) {
									final RetainedHandlerFragment handlerFragment = (RetainedHandlerFragment) activity
											.getSupportFragmentManager()
											.findFragmentByTag(
													"db");
									if (handlerFragment != null) {
										handlerFragment.dialogHandler
												.sendMessageDelayed(
														handlerFragment.dialogHandler.obtainMessage(17),
														50L);
									}
								}
							}

						}).show();

		((TextView) dialog.findViewById(android.R.id.message)).setText(changes);

		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(changeLogShownKey, true);
		editor.apply();

		app.changeLogShown = true;
	}
}
