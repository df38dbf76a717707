/*
 * On decline, tells the application and finishes the activity that owns the shared
 * ChangeLogHelper.
 */
package com.dravetor.ptorrent;

import android.content.DialogInterface;

final class DeclineClickListener implements DialogInterface.OnClickListener {
	final ChangeLogHelper helper;

	DeclineClickListener(ChangeLogHelper helper) {
		this.helper = helper;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		helper.app.onEulaDeclined();
		helper.activity.finish();
	}

}
