package com.example.android.detail;

import android.widget.RatingBar;

import com.dravetor.ptorrent.PTorrentApplication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TorrentDetailFragment$2 implements android.widget.RatingBar.OnRatingBarChangeListener {
    /**
     * One thread for all rating changes, so they are applied and saved in the order they were made.
     */
    static final ExecutorService changes = Executors.newSingleThreadExecutor();

    final TorrentDetailFragment fragment;
    final PTorrentApplication.TorrentData torrent;

    public TorrentDetailFragment$2(final TorrentDetailFragment torrentDetailFragment, final PTorrentApplication.TorrentData torrentData) {
        super();
        this.fragment = torrentDetailFragment;
        this.torrent = torrentData;
    }

    @Override
    public final void onRatingChanged(final RatingBar ratingBar, final float rating, final boolean fromUser) {
        changes.execute(new Runnable() {
            @Override
            public final void run() {
                fragment.application.getLock().lock();

                try {
                    // The rating is truncated, so 2.5 gives priority 2. The local field is updated
                    // on every change, but only changes made by the user are sent to the activity
                    // and saved, under the application lock.
                    torrent.priority = (int)rating;
                    if(fromUser) {
                        fragment.activity.setPriority(torrent.name, torrent.priority);
                        fragment.application.save();
                    }
                } finally {
                    fragment.application.getLock().unlock();
                }
            }
        });
    }
}
