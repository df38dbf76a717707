/*
 * Turns messages into dialogs on the attached activity: msg.what picks the dialog (4 add torrent,
 * 5 magnet, 11 new folder, 12 edit trackers, 13 to 17 search, create, help translation, report
 * problem and network usage), and msg.obj carries its parameters. Pausing and queuing come from
 * QueuedHandler. RetainedHandlerFragment sets the activity on resume and clears it on destroy.
 * Each dialog that is shown is also kept in the field for its kind, replacing the previous one.
 */
package com.dravetor.ptorrent.base;

import android.app.Activity;
import android.os.Message;

import com.dravetor.ptorrent.PTorrentApplication;
import com.dravetor.ptorrent.dialogs.CreateTorrentDialog;
import com.dravetor.ptorrent.dialogs.EditTrackersDialog;
import com.dravetor.ptorrent.dialogs.HelpTranslationDialog;
import com.dravetor.ptorrent.dialogs.MagnetDialog;
import com.dravetor.ptorrent.dialogs.NetworkUsageDialog;
import com.dravetor.ptorrent.dialogs.ReportProblemDialog;
import com.dravetor.ptorrent.dialogs.SearchTorrentDialog;
import com.dravetor.ptorrent.dialogs.TorrentDialogs;

public final class DialogHandler extends QueuedHandler {

    /**
     * Hosts every dialog and is null while no activity is attached; it must be a LocalizedActivity
     * because processMessage casts it.
     */
    protected Activity activity;

    public final void setActivity(final Activity activity) {
	this.activity = activity;
    }

    TorrentDialogs.AddTorrentDialog addTorrentDialog = null;

    MagnetDialog magnetDialog = null;

    TorrentDialogs.NewFolderDialog newFolderDialog = null;

    EditTrackersDialog editTrackersDialog = null;

    SearchTorrentDialog searchTorrentDialog = null;

    CreateTorrentDialog createTorrentDialog = null;
    HelpTranslationDialog helpTranslationDialog = null;
    ReportProblemDialog reportProblemDialog = null;
    NetworkUsageDialog networkUsageDialog = null;

    @Override
    protected void processMessage(Message msg) {

	// A host of any other class throws ClassCastException here.
	LocalizedActivity current = (LocalizedActivity) activity;

	// With no activity the message is dropped, not queued; only the paused state in QueuedHandler
	// keeps messages for later.
	if (current != null) {

	    // Unknown what values reach the default branch and are ignored.
	    switch (msg.what) {

	    // msg.obj must be TorrentDialogData. The torrent is set statically before newInstance and
	    // the save path once the dialog has its views, and both are shared by every AddTorrentDialog.
	    case 4: {

		PTorrentApplication.TorrentDialogData tfd = (PTorrentApplication.TorrentDialogData) msg.obj;

		// A null torrent shows nothing and only logs, so finishOnAdd is not applied either.
		if (tfd.torrent != null) {
		    PTorrentApplication.log("ConTH TFD is fine");
		    TorrentDialogs.setTorrent(tfd.torrent);
		    addTorrentDialog = TorrentDialogs.AddTorrentDialog.newInstance(tfd.source, current);
		    addTorrentDialog.finishOnAdd = tfd.finishOnAdd;
		    addTorrentDialog.show(current.getSupportFragmentManager(), "op");
		    // show() only schedules the fragment transaction; running it now attaches the dialog
		    // before setSavePath on the next line.
		    current.getSupportFragmentManager().executePendingTransactions();
		    TorrentDialogs.AddTorrentDialog.setSavePath(tfd.savePath);
		}

		else {
		    PTorrentApplication.log("ConTH TFD is null");
		}
	    }
	    break;

	    case 5: {

		PTorrentApplication.MagnetDialogData mtd = (PTorrentApplication.MagnetDialogData) msg.obj;

		magnetDialog = new MagnetDialog();
		magnetDialog.magnetText = mtd.magnet;
		magnetDialog.finishOnDownload = mtd.finishOnDownload;
		magnetDialog.show(current.getSupportFragmentManager(), "kn");

	    }
	    break;

	    case 11:

		// msg.obj must be a String or null; any other type throws ClassCastException.
		newFolderDialog = TorrentDialogs.NewFolderDialog.newInstance((String) msg.obj);
		newFolderDialog.show(current.getSupportFragmentManager(), "st");
		break;

	    // msg.obj must be DialogParams, which carries the name and tracker list of the torrent
	    // being edited.
	    case 12: {

		PTorrentApplication.DialogParams atd = (PTorrentApplication.DialogParams) msg.obj;

		editTrackersDialog = new EditTrackersDialog();
		editTrackersDialog.torrentPath = atd.torrentName;
		editTrackersDialog.trackerText = atd.text;
		editTrackersDialog.show(current.getSupportFragmentManager(), "ap");

	    }
	    break;

	    case 13: {

		// Cases 13 to 17 read nothing from msg.obj and differ only in the dialog class and the
		// tag.
		searchTorrentDialog = new SearchTorrentDialog();
		searchTorrentDialog.show(current.getSupportFragmentManager(), "ps");

	    }
	    break;

	    case 14: {

		createTorrentDialog = new CreateTorrentDialog();
		createTorrentDialog.show(current.getSupportFragmentManager(), "ku");

	    }
	    break;

	    case 15: {

		helpTranslationDialog = new HelpTranslationDialog();
		helpTranslationDialog.show(current.getSupportFragmentManager(), "ue");

	    }
	    break;

	    case 16: {

		reportProblemDialog = new ReportProblemDialog();
		reportProblemDialog.show(current.getSupportFragmentManager(), "fm");

	    }
	    break;

	    case 17: {

		networkUsageDialog = new NetworkUsageDialog();
		networkUsageDialog.show(current.getSupportFragmentManager(), "om");

	    }
	    break;

	    default:
		break;

	    }
	}
    }

}
