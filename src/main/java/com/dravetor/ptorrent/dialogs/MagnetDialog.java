/*
 * Dialog for starting a magnet download that shows the link, a save directory and a
 * sequential-download checkbox. The directory comes from preferences on first creation and from
 * saved state after recreation. The change button opens FileBrowserActivity for a result delivered
 * to the host activity, which can pass a new path back through setSaveDir. Download starts
 * MyService with the values as extras when the service is not running, or runs a MagnetTask
 * otherwise, then optionally finishes the host and dismisses.
 */
package com.dravetor.ptorrent.dialogs;

import android.content.Intent;
import android.content.SharedPreferences;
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

import com.dravetor.ptorrent.FileBrowserActivity;
import com.dravetor.ptorrent.MagnetParams;
import com.dravetor.ptorrent.MagnetTask;
import com.dravetor.ptorrent.MyService;
import com.dravetor.ptorrent.PTorrentApplication;
import com.dravetor.ptorrent.pro.R;

public final class MagnetDialog extends DialogFragment {

    /**
     * Taken from the host activity in onCreate; the download handler relies on it.
     */
    PTorrentApplication app;

    // Fields

    EditText magnetField;
    CheckBox sequentialBox;
    Button downloadButton;
    TextView saveDirLabel;

    // Constants

    public final String magnetKey = "cm";
    public final String saveDirKey = "sp";
    public final String finishOnDownloadKey = "dq";

    // Variables

    public String magnetText;
    String saveDir = null;
    /**
     * When true, both the download and the cancel buttons also finish the host activity.
     */
    public boolean finishOnDownload = false;

    View rootView = null;

    /**
     * Writes saveDirLabel, so it must only be called after onCreateView; earlier the label is null
     * and this throws NullPointerException.
     */
    public void setSaveDir(final String path) {
        saveDir = path;
        saveDirLabel.setText(saveDir);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        app = (PTorrentApplication) getActivity().getApplication();

        // The activity check runs on first creation only, and not once the application flag says
        // it was already done.
        if (savedInstanceState == null && !app.activityChecked) {
            PTorrentApplication.checkActivity(getActivity());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.add_magnet_dialog, container, false);

        magnetField = (EditText) rootView.findViewById(R.id.edTxtMagnet);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (savedInstanceState != null) {
            magnetText = savedInstanceState.getString(magnetKey);
            saveDir = savedInstanceState.getString(saveDirKey);
            // The sequential checkbox is always reset from preferences.
            finishOnDownload = savedInstanceState.getBoolean(finishOnDownloadKey);
        } else {
            final String defaultSaveDir = getResources().getString(R.string.pref_default_save_dir_path);
            // Falls back to the resource default when the preference has never been set.
            saveDir = prefs.getString(getString(R.string.pref_key_default_save_dir), defaultSaveDir);
        }

        magnetField.setText(magnetText);

        saveDirLabel = (TextView) rootView.findViewById(R.id.textMagnetSaveDirectoryPath);
        saveDirLabel.setText(saveDir);

        final Boolean defaultSequential = getResources().getBoolean(R.bool.pref_default_sequential_download);
        final Boolean seq = prefs.getBoolean(getString(R.string.pref_key_default_sequential_download), defaultSequential);

        sequentialBox = (CheckBox) rootView.findViewById(R.id.checkbox_magnet_sequential);
        sequentialBox.setChecked(seq);

        final Button changeDirButton = (Button) rootView.findViewById(R.id.dialogButtonChange);

        changeDirButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                PTorrentApplication.log("oc cg");

                final MagnetDialog mdd = MagnetDialog.this;
                // Because the activity, not this fragment, starts the browser, request code 1 and
                // the chosen path arrive in the host's onActivityResult.
                final Intent intent = new Intent("qa", null, mdd.getActivity(),
                        FileBrowserActivity.class);
                intent.putExtra("ai", mdd.saveDir);
                mdd.getActivity().startActivityForResult(intent, 1);
            }

        });

        downloadButton = (Button) rootView.findViewById(R.id.dialogButtonDownload);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                PTorrentApplication.log("oc dn");

                try {

                    // A running service gets the link through MagnetTask; otherwise the link
                    // travels on the start intent.
                    final boolean running = app.isServiceRunning(MyService.class);

                    if (!running) {
                        try {
                            final Intent intent = new Intent("ib", null, app, MyService.class);
                            try {
                                // The extras hold the edited link text, the checkbox state and
                                // saveDir; "ie" is always false here.
                                intent.putExtra("ii", magnetField.getText().toString());
                                intent.putExtra("qd", sequentialBox.isChecked());
                                intent.putExtra("ie", false);
                                intent.putExtra("nd", saveDir);
                            } catch (final NullPointerException e) {
                                // Each step wraps a NullPointerException in a RuntimeException
                                // with its own code. A RuntimeException is not a
                                // NullPointerException, so the outer catches let it pass and the
                                // code names the innermost failing step; for example, a failing
                                // startService surfaces as 3, not 1 or 7.
                                throw new RuntimeException("2", e);
                            }
                            try {
                                app.startService(intent);
                            } catch (final NullPointerException e) {
                                throw new RuntimeException("3", e);
                            }
                        } catch (final NullPointerException e) {
                            throw new RuntimeException("1", e);
                        }
                    } else {
                        try {
                            final MagnetTask magnetTask = new MagnetTask();
                            magnetTask.app = app;
                            final MagnetParams params = new MagnetParams(magnetField.getText().toString(),
                                    sequentialBox.isChecked(), saveDir);
                            magnetTask.execute(params);
                        } catch (final NullPointerException e) {
                            throw new RuntimeException("4", e);
                        }
                    }

                    try {
                        // With no attached activity, getActivity() returns null and this fails as
                        // code 5.
                        if (finishOnDownload) {
                            getActivity().finish();
                        }
                    } catch (final NullPointerException e) {
                        throw new RuntimeException("5", e);
                    }

                    try {
                        dismiss();
                    } catch (final NullPointerException e) {
                        throw new RuntimeException("6", e);
                    }

                } catch (final NullPointerException e) {
                    // Only a NullPointerException from the isServiceRunning call ends up here, as
                    // every later step has its own catch.
                    throw new RuntimeException("7", e);
                }

            }
        });

        final Button cancelButton = (Button) rootView.findViewById(R.id.dialogButtonCancel_Back);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                PTorrentApplication.log("oc cl");
                // When finishOnDownload is set, cancel also finishes the host before dismissing.
                if (finishOnDownload) {
                    getActivity().finish();
                }
                dismiss();
            }

        });

        return rootView;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(magnetKey, magnetText);
        outState.putString(saveDirKey, saveDir);
        outState.putBoolean(finishOnDownloadKey, finishOnDownload);
    }
}
