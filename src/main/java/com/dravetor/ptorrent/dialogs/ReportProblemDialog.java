/*
 * Opens an email chooser addressed to the pt_email_address resource for a problem report or
 * feedback. refreshSubject builds the subject from the two checkboxes plus a version label and
 * reruns on each checkbox click. The body gathers the OS release, device name, screen size and
 * density. The checkbox states are saved across recreation, and the subject is rebuilt from them
 * after restore.
 */
package com.dravetor.ptorrent.dialogs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.dravetor.ptorrent.PTorrentApplication;
import com.dravetor.ptorrent.pro.R;

public final class ReportProblemDialog extends DialogFragment {

	static PTorrentApplication application = null;

	/**
	 * Bundle keys for the two checkbox states.
	 */
	public final String reportStateKey = "xp", feedbackStateKey = "sd";

	TextView subjectField = null;

	CheckBox reportProblemCheck = null, feedbackCheck = null;

	Button composeButton = null;

	View dialogView = null;

	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		application = (PTorrentApplication) getActivity().getApplication();
	}

	public final View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		dialogView = inflater.inflate(R.layout.report_a_problem_or_feedback_dialog,
				container, false);
		subjectField = (TextView) dialogView.findViewById(R.id.edTxtSubject);
		reportProblemCheck = (CheckBox) dialogView
				.findViewById(R.id.checkbox_report_problem);
		reportProblemCheck.setOnClickListener(new OnClickListener() {
			public final void onClick(View view) {
				refreshSubject();
			}
		});
		feedbackCheck = (CheckBox) dialogView.findViewById(R.id.checkbox_feedback);
		feedbackCheck.setOnClickListener(new OnClickListener() {
			public final void onClick(View v) {
				refreshSubject();
			}
		});
		// States are restored before refreshSubject runs at the end of this method, so the subject
		// matches them.
		if (null != savedInstanceState) {
			reportProblemCheck.setChecked(savedInstanceState
					.getBoolean(reportStateKey));
			feedbackCheck
					.setChecked(savedInstanceState.getBoolean(feedbackStateKey));
		}
		composeButton = (Button) dialogView
				.findViewById(R.id.dialogButtonComposeEmail);
		composeButton.setOnClickListener(new OnClickListener() {
			public final void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_EMAIL,
						new String[] { getString(R.string.pt_email_address) });
				// The subject is read from the field at send time, after any refresh.
				intent.putExtra(Intent.EXTRA_SUBJECT, subjectField.getText().toString());
				String androidOs = getString(R.string.android_os)
						+ getString(R.string.colon_space)
						+ Build.VERSION.RELEASE + getString(R.string.new_line);
				String deviceModelString = getString(R.string.device_model)
						+ getString(R.string.colon_space);
				String manufacturer = Build.MANUFACTURER;
				String model = Build.MODEL;
				// If the model already starts with the manufacturer, only the model is used. For
				// example, manufacturer "Acme" with model "Acme X1" gives the capitalized "Acme
				// X1", while model "X1" gives the capitalized "Acme" plus a space and "X1".
				String androidAndDeviceInfo = androidOs
						+ deviceModelString
						+ (model.startsWith(manufacturer) ?
								PTorrentApplication.capitalize(model)
								: PTorrentApplication.capitalize(manufacturer)
										+ application.getString(R.string.space)
										+ model)
						+ getString(R.string.new_line);
				DisplayMetrics dm = new DisplayMetrics();
				Activity activity = getActivity();
				// Metrics come from the activity's default display; the resolution line reads
				// width, " x ", then height.
				activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
				String screenResolutionString = getString(R.string.screen_resolution)
						+ getString(R.string.colon_space);
				String androidAndDeviceAndScreenInfo = androidAndDeviceInfo + screenResolutionString + dm.widthPixels + " x "
				+ dm.heightPixels + getString(R.string.new_line);
				String screenDpi = getString(R.string.screen_dpi)
						+ getString(R.string.colon_space);
				String allInfo = androidAndDeviceAndScreenInfo
						+ screenDpi + dm.densityDpi + getString(R.string.new_line);
				intent.putExtra(Intent.EXTRA_TEXT, allInfo);
				intent.setType(getString(R.string.email_intent_type));
				Intent chooserIntent = Intent.createChooser(intent, getString(R.string.send_email));
				try {
					startActivity(chooserIntent);
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(getContext(), getString(R.string.no_email_clients_available),
							Toast.LENGTH_SHORT).show();
				}
				// The dialog closes whether the chooser started or the no-client toast appeared.
				dismiss();
			}
		});
		Button cancelButton = (Button) dialogView.findViewById(R.id.dialogButtonCancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			public final void onClick(View view) {
				dismiss();
			}
		});
		refreshSubject();
		return dialogView;
	}

	/**
	 * Each checked box adds its label followed by the comma and space resources, report before
	 * feedback; the version label, a colon and the version always end the subject, even when
	 * neither box is checked.
	 */
	final void refreshSubject() {
		String currentSubject = "";
		if (reportProblemCheck.isChecked()) {
			currentSubject += getString(R.string.report_a_problem)
					+ getString(R.string.comma)
					+ getString(R.string.space);
		}
		if (feedbackCheck.isChecked()) {
			currentSubject += getString(R.string.feedback)
					+ getString(R.string.comma)
					+ getString(R.string.space);
		}
		currentSubject += getString(R.string.ptorrent_version) + getString(R.string.colon) + "1.7.6";
		subjectField.setText(currentSubject);
	}

	public final void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Reads the checkbox views directly, so it depends on onCreateView having run.
		outState.putBoolean(this.reportStateKey, this.reportProblemCheck.isChecked());
		outState.putBoolean(this.feedbackStateKey, this.feedbackCheck.isChecked());
	}
}
