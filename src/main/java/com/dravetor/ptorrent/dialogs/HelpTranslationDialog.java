/*
 * Opens an email chooser for offering translation help. The subject comes from the
 * subject_contribute_in_translation format filled with the typed language, and the recipient is
 * the address in the pt_email_address resource. The dialog closes whether or not any email app
 * could take the intent. The language field is refilled from saved state when the dialog is
 * recreated.
 */
package com.dravetor.ptorrent.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dravetor.ptorrent.PTorrentApplication;
import com.dravetor.ptorrent.pro.R;

public final class HelpTranslationDialog extends DialogFragment {

	static PTorrentApplication application = null;

	/**
	 * Bundle key for language.
	 */
	public final String languageStateKey = "lm";

	EditText languageField = null;

	/**
	 * Assigned only from the restored bundle; the typed text is read straight from languageField
	 * when sending.
	 */
	String language = null;

	Button sendButton = null;

	View dialogView = null;

	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		application = (PTorrentApplication) getActivity().getApplication();
	}

	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		dialogView = inflater.inflate(R.layout.help_in_translation_dialog,
				container, false);
		languageField = (EditText) dialogView.findViewById(R.id.edTxtLanguage);
		if (null != savedInstanceState) {
			language = savedInstanceState.getString(languageStateKey);
			languageField.setText(language);
		}
		sendButton = (Button) dialogView.findViewById(R.id.dialogButtonSendEmail);
		sendButton.setOnClickListener(new OnClickListener() {
			public final void onClick(View view) {
				// The typed language fills the placeholder of the subject format string; an empty
				// field leaves it blank.
				String subject = String.format(
						getString(R.string.subject_contribute_in_translation),
						languageField.getText().toString());
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_EMAIL,
						new String[] { getString(R.string.pt_email_address) });
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				intent.setType(getString(R.string.email_intent_type));
				// A chooser lets the user pick an email app each time.
				Intent chooserIntent = Intent.createChooser(intent,
						getString(R.string.send_email));
				try {
					startActivity(chooserIntent);
				} catch (ActivityNotFoundException ex) {
					// With no app for the intent, only a short toast is shown, and the dialog
					// still closes below.
					Toast.makeText(getContext(),
							getString(R.string.no_email_clients_available),
							Toast.LENGTH_SHORT).show();
				}
				dismiss();
			}
		});
		Button cancelButton = (Button) dialogView.findViewById(R.id.dialogButtonCancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			public final void onClick(View view) {
				dismiss();
			}
		});
		return dialogView;
	}

	public final void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(languageStateKey, language);
	}
}
