/*
 * Dialog for entering an RSS feed URL and an auto-download choice, either adding a new feed or
 * updating an existing one. Its initial URL, mode and flag come from the fragment arguments, and
 * the views are filled only on first creation. The add or update button hands the values to an
 * AddUrlTask before dismissing.
 */
package com.dravetor.ptorrent.dialogs;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dravetor.ptorrent.AddUrlTask;
import com.dravetor.ptorrent.PTorrentApplication;
import com.dravetor.ptorrent.UrlTaskParams;
import com.dravetor.ptorrent.pro.R;

public final class AddRssDialog extends DialogFragment {

    /**
     * Static, so all instances share the application set by the latest onCreate.
     */
    static PTorrentApplication app;

    // Fields

    EditText urlField;
    CheckBox autoDownloadBox;
    Button addOrUpdateButton;
    TextView titleLabel;

    // Constants

    public final String textKey = "cm";
    public final String flagKey = "dq";

    // Variables

    String feedUrl = null;
    /**
     * Used as a mode value; stays DEFAULT when there are no arguments.
     */
    int mode = PTorrentApplication.RssDialogMode.DEFAULT;
    boolean autoDownload = false;

    View rootView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        app = (PTorrentApplication) getActivity().getApplication();

        final Bundle args = getArguments();

        if (args != null) {

            final String urlKey = "sy";
            feedUrl = args.getString(urlKey);

            final String modeKey = "ll";
            // getInt returns 0 for a missing key, so absent mode data selects the first entry of
            // values(); an index past its end throws ArrayIndexOutOfBoundsException.
            mode = PTorrentApplication.RssDialogMode.values()[args.getInt(modeKey)];

            final String autoDownloadKey = "ma";
            autoDownload = args.getBoolean(autoDownloadKey);

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.add_rss_dialog, container, false);

        titleLabel = (TextView) rootView.findViewById(R.id.textAddRSSLabel);

        urlField = (EditText) rootView.findViewById(R.id.edTxtRssFeedUrl);

        autoDownloadBox = (CheckBox) rootView.findViewById(R.id.download_automatically);

        addOrUpdateButton = (Button) rootView.findViewById(R.id.dialogBtnAddOrUpdate);

        // In any other mode the title and button keep the layout's text.
        if (mode == PTorrentApplication.RssDialogMode.UPDATE) {

            titleLabel.setText(R.string.update_rss_feed);
            addOrUpdateButton.setText(R.string.btn_update);

        }

        PreferenceManager.getDefaultSharedPreferences(getActivity());

        // After recreation the views are left as restored, so user edits are not overwritten by
        // the argument values.
        if (savedInstanceState == null) {

            urlField.setText(feedUrl);

            autoDownloadBox.setChecked(autoDownload);

        }

        addOrUpdateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                // Only ADD replaces feedUrl with the typed text; every other mode, DEFAULT
                // included, takes the else branch.
                if (mode == PTorrentApplication.RssDialogMode.ADD) {
                    feedUrl = urlField.getText().toString();

                    final AddUrlTask addUrlTask = new AddUrlTask();
                    addUrlTask.app = app;
                    final UrlTaskParams params = new UrlTaskParams(mode, feedUrl, autoDownloadBox.isChecked(), getActivity());

                    addUrlTask.execute(params);
                } else {

                    final AddUrlTask addUrlTask = new AddUrlTask();
                    addUrlTask.app = app;
                    // Passes the URL the dialog was opened with and the edited text separately.
                    final UrlTaskParams params = new UrlTaskParams(mode, feedUrl, urlField.getText().toString(), autoDownloadBox.isChecked(),
                            getActivity());

                    addUrlTask.execute(params);
                }

                // Dismisses right after starting the task, without waiting for its result.
                dismiss();
            }

        });

        final Button cancelButton = (Button) rootView.findViewById(R.id.dialogBtnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
            }
        });

        return rootView;

    }

}
