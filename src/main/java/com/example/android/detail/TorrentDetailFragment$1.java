package com.example.android.detail;

import android.view.View;

import com.dravetor.ptorrent.PTorrentApplication;

public final class TorrentDetailFragment$1 implements View.OnClickListener {
    final TorrentDetailFragment fragment;
    final PTorrentApplication.TorrentData torrent;

    public TorrentDetailFragment$1(final TorrentDetailFragment torrentDetailFragment, final PTorrentApplication.TorrentData torrentData) {
        super();
        this.fragment = torrentDetailFragment;
        this.torrent = torrentData;
    }

    @Override
    public final void onClick(final View view) {
        new Thread() {
            @Override
            public final void run() {
                // Runs off the UI thread. The application lock is held across both the change and
                // the save, and finally releases it even if either call throws.
                fragment.application.getLock().lock();

                try {
                    fragment.activity.setSequential(torrent.name, fragment.sequentialCheckBox.isChecked());
                    fragment.application.save();
                } finally {
                    fragment.application.getLock().unlock();
                }
            }
        }.start();
    }
}
