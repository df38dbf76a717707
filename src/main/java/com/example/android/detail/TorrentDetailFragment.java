/*
 * Shows one tab of a torrent's details, choosing the layout and the views it binds from the title
 * that newInstance stores in its arguments. onCreateView inflates that tab and fills only the
 * fields belonging to it. When recreated from saved state, it also puts itself back into the main
 * detail fragment's tab list. Two nested listeners apply the main tab's edits on background
 * threads, each holding the application's lock around its change and any save that follows.
 */
package com.example.android.detail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dravetor.ptorrent.MainActivity;
import com.dravetor.ptorrent.MySurfaceView;
import com.dravetor.ptorrent.PTorrentApplication;
import com.dravetor.ptorrent.adapters.FilesAdapter;
import com.dravetor.ptorrent.adapters.PeersAdapter;
import com.dravetor.ptorrent.adapters.PiecesAdapter;
import com.dravetor.ptorrent.adapters.TrackersAdapter;
import com.dravetor.ptorrent.pro.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One page of the torrent details; the layout shown is chosen by the tab title
 * passed in the arguments.
 */
public final class TorrentDetailFragment extends Fragment {

    public PTorrentApplication.TorrentData torrent;
    public TextView savePathView;
    public TextView totalSizeView;
    public TextView piecesView;
    public TextView hashView;
    public TextView availabilityTextView;
    public TextView commentView;
    public TextView creatorView;
    public CheckBox sequentialCheckBox;
    public RatingBar priorityBar;
    public MySurfaceView availabilityView;
    /**
     * Created with each fragment, so its values start at zero for every new page.
     */
    public AvailabilityState availabilityState = new AvailabilityState();
    public FilesAdapter filesAdapter;
    public PeersAdapter peersAdapter;
    public TrackersAdapter trackersAdapter;
    public PiecesAdapter piecesAdapter;
    ListView listView;
    /**
     * activity and application are set in onCreateView and read by both listeners through the
     * fragment, so a listener must not run before the view has been created.
     */
    public MainActivity activity;
    public PTorrentApplication application;

    /**
     * What the availability surface last drew.
     */
    public static final class AvailabilityState {
        public int id;
        public int lastWidth;
        public int lastPieces;
    }

    /**
     * Stores the title under "kt" and the two colors under "ic" and "cd". Of these, onCreateView
     * reads only "kt".
     */
    public static TorrentDetailFragment newInstance(CharSequence title, int indicatorColor,
                                       int dividerColor) {

        Bundle bundle = new Bundle();
        bundle.putCharSequence("kt", title);
        bundle.putInt("ic", indicatorColor);
        bundle.putInt("cd", dividerColor);

        TorrentDetailFragment fragment = new TorrentDetailFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        // getArguments() and its "kt" entry must be non-null, or toString() fails with a
        // NullPointerException.
        final String tabname = getArguments().getCharSequence("kt").toString();
        // The host must be a MainActivity whose application is a PTorrentApplication; any other
        // host throws ClassCastException.
        activity = (MainActivity) getActivity();
        application = (PTorrentApplication) activity.getApplication();

        // Titles are compared with localized strings. A title that matches no tab leaves rootView null
        // and binds no views. View and adapter fields are set only for the tab this page shows;
        // the rest stay null.
        if (tabname.equals(getString(R.string.tab_main))) {
            rootView = inflater.inflate(R.layout.tab_main, container, false);
            // SequentialClickListener reads sequentialCheckBox through the fragment, so it needs a
            // page that showed the main tab.
            sequentialCheckBox = (CheckBox) rootView.findViewById(R.id.chk_seq);
            priorityBar = (RatingBar) rootView.findViewById(R.id.ratingBarTorrentPriority);
            savePathView = (TextView) rootView.findViewById(R.id.txtSavePath);
            totalSizeView = (TextView) rootView.findViewById(R.id.txtTotalSize);
            piecesView = (TextView) rootView.findViewById(R.id.txtPieces);
            hashView = (TextView) rootView.findViewById(R.id.txtHash);
            availabilityTextView = (TextView) rootView.findViewById(R.id.txtAvalability);
            commentView = (TextView) rootView.findViewById(R.id.txtComment);
            creatorView = (TextView) rootView.findViewById(R.id.txtCreator);
        } else if (tabname.equals(getString(R.string.tab_files))) {
            filesAdapter = new FilesAdapter(getActivity());
            rootView = inflater.inflate(R.layout.tab_files, container, false);
            // listView holds whichever list this tab shows.
            listView = ((ListView) rootView.findViewById(R.id.file_list));
            listView.setAdapter(filesAdapter);
        } else if (tabname.equals(getString(R.string.tab_peers))) {
            peersAdapter = new PeersAdapter(getActivity());
            rootView = inflater.inflate(R.layout.tab_peers, container, false);
            listView = ((ListView) rootView.findViewById(R.id.peers_list));
            listView.setAdapter(peersAdapter);
        } else if (tabname.equals(getString(R.string.tab_trackers))) {
            trackersAdapter = new TrackersAdapter(getActivity());
            rootView = inflater.inflate(R.layout.tab_trackers, container, false);
            listView = ((ListView) rootView.findViewById(R.id.trackers_list));
            listView.setAdapter(trackersAdapter);
        } else if (tabname.equals(getString(R.string.tab_availability))) {
            rootView = inflater.inflate(R.layout.tab_availability, container, false);
            // The availability tab binds only its surface and uses no adapter.
            availabilityView = (MySurfaceView) rootView.findViewById(R.id.availability);
        } else if (tabname.equals(getString(R.string.tab_pieces))) {
            piecesAdapter = new PiecesAdapter(getActivity());
            rootView = inflater.inflate(R.layout.tab_pieces, container, false);
            listView = ((ListView) rootView.findViewById(R.id.pieces_list));
            listView.setAdapter(piecesAdapter);
        }
        // Only when restored from saved state does this page register itself in the main
        // fragment's tab list, at the slot for its title. Slots 0–5 follow the branch order above,
        // and an unmatched title falls back to slot 0. activity.detailFragment must be set, and its
        // tabs list must reach that slot.
        if (savedInstanceState != null) {
            // This is the detail fragment held by the activity, a different class with the same
            // simple name.
            final com.dravetor.ptorrent.TorrentDetailFragment fragment = activity.detailFragment;
            int position = 0;
            // Its getString returns the same strings as the first chain, so position matches the
            // tab chosen above.
            if (tabname.equals(fragment.getString(R.string.tab_main)))
                position = 0;
            else if (tabname.equals(fragment.getString(R.string.tab_files)))
                position = 1;
            else if (tabname.equals(fragment.getString(R.string.tab_peers)))
                position = 2;
            else if (tabname.equals(fragment.getString(R.string.tab_trackers)))
                position = 3;
            else if (tabname.equals(fragment.getString(R.string.tab_availability)))
                position = 4;
            else if (tabname.equals(fragment.getString(R.string.tab_pieces)))
                position = 5;
            // The slot's fragment reference now points to this recreated page instead of the
            // earlier instance.
            fragment.tabs.get(position).fragment = this;
        }
        return rootView;
    }

    /**
     * Sets sequential download for the torrent as the main tab's check box is clicked.
     */
    public static final class SequentialClickListener implements View.OnClickListener {
        final TorrentDetailFragment fragment;
        final PTorrentApplication.TorrentData torrent;

        public SequentialClickListener(final TorrentDetailFragment torrentDetailFragment, final PTorrentApplication.TorrentData torrentData) {
            super();
            this.fragment = torrentDetailFragment;
            this.torrent = torrentData;
        }

        @Override
        public final void onClick(final View view) {
            // A new thread per click keeps setSequential and save off the UI thread. Threads from
            // separate clicks are ordered only by the lock.
            new Thread() {
                @Override
                public final void run() {
                    // Holding the application's lock across the change and the save means no other
                    // holder of the same lock runs between them.
                    fragment.application.getLock().lock();

                    try {
                        // The check box is read when the thread runs, not at click time, so the
                        // value sent is its state at that moment.
                        fragment.activity.setSequential(torrent.name, fragment.sequentialCheckBox.isChecked());
                        fragment.application.save();
                    } finally {
                        // Released in finally, so an exception from setSequential or save cannot
                        // leave the lock held.
                        fragment.application.getLock().unlock();
                    }
                }
            }.start();
        }
    }

    /**
     * Sets the torrent's priority as the main tab's rating bar changes.
     */
    public static final class PriorityChangeListener implements RatingBar.OnRatingBarChangeListener {
        /**
         * One thread for all rating changes, so they are applied and saved in the order they were made.
         */
        static final ExecutorService changes = Executors.newSingleThreadExecutor();

        final TorrentDetailFragment fragment;
        final PTorrentApplication.TorrentData torrent;

        public PriorityChangeListener(final TorrentDetailFragment torrentDetailFragment, final PTorrentApplication.TorrentData torrentData) {
            super();
            this.fragment = torrentDetailFragment;
            this.torrent = torrentData;
        }

        @Override
        public final void onRatingChanged(final RatingBar ratingBar, final float rating, final boolean fromUser) {
            // The work is queued on the shared single thread, so this callback returns at once.
            changes.execute(new Runnable() {
                @Override
                public final void run() {
                    fragment.application.getLock().lock();

                    try {
                        // The float rating is truncated, so 2.5 becomes 2. priority is updated on
                        // every change, but only changes made by the user reach setPriority and
                        // are saved.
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
}
