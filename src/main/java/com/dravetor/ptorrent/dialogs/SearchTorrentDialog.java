/*
 * Shows a short HTML message about finding torrents, with links the user can tap, and a button
 * that opens the app's home page in whatever app handles the view intent. The dialog closes after
 * either button.
 */
package com.dravetor.ptorrent.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dravetor.ptorrent.PTorrentApplication;
import com.dravetor.ptorrent.pro.R;

public final class SearchTorrentDialog extends DialogFragment {

	static PTorrentApplication application = null;

	TextView labelView = null;

	Button homePageButton = null;

	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		application = (PTorrentApplication) getActivity().getApplication();
	}

	public final View onCreateView(final LayoutInflater inflater,
			final ViewGroup container,
			final Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.search_torrent_dialog,
				container, false);
		labelView = (TextView) root.findViewById(R.id.textSearchTorrentsLabel);
		homePageButton = (Button) root.findViewById(R.id.btnGoToHomePage);
		// fromHtml turns the markup into styled text with link spans, and LinkMovementMethod makes
		// those spans respond to taps.
		labelView.setText(Html
				.fromHtml(getString(R.string.search_torrents_message)));
		labelView.setClickable(true);
		labelView.setMovementMethod(LinkMovementMethod.getInstance());
		homePageButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				final Intent intent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://home.example/"));
				// When no app can open the address, the exception is only logged, and the dialog
				// still closes.
				try {
					startActivity(intent);
				} catch (final ActivityNotFoundException ex) {
					PTorrentApplication.logException(ex);
				}
				dismiss();
			}
		});
		final Button btnSearchCancel = (Button) root.findViewById(R.id.btnSearchCancel);
		btnSearchCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				dismiss();
			}
		});
		return root;
	}
}
