/*
 * Shows the detail screen for one torrent: a header with name, progress bar, status line and stats
 * text, above a ViewPager of six tab pages joined to a SlidingTabLayout. onAttach must run first,
 * since it stores the MainActivity and application that every later callback reads. onCreate fills
 * the tab list that the pager adapter and tab colorizer read, and onCreateView and onViewCreated
 * bind the views that updateStatus writes. Each updateStatus call repaints the header, pushes the
 * same TorrentData into whichever tab page is current and resumed, then swaps the application's
 * current and spare data. In compact layout this fragment also builds the toolbar menu, whose
 * items send commands to MainActivity naming the torrent by the text in nameView.
 */
package com.dravetor.ptorrent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.android.common.view.SlidingTabLayout;
import com.dravetor.ptorrent.adapters.FilesAdapter;
import com.dravetor.ptorrent.base.RetainedHandlerFragment;
import com.dravetor.ptorrent.dialogs.EditTrackersDialog;
import com.dravetor.ptorrent.pro.R;
import com.dravetor.ptorrent.utils.MenuUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class TorrentDetailFragment extends Fragment {

    /**
     * Set in onAttach and dereferenced without checks by the menu, status and command code, so
     * nothing here may run before attach.
     */
    MainActivity mainActivity;
    PTorrentApplication app;
    View rootView;
    TextView nameView;
    ProgressBar progressBar;
    TextView statsView;
    TextView progressStatusView;
    RelativeLayout statsLayout;
    EditTrackersDialog editTrackersDialog = null;
    /**
     * Kept as a field, but every updateStatus call with found data assigns it in either branch
     * before reading it.
     */
    String statusText = "";
    public ViewPager viewPager;
    SlidingTabLayout slidingTabs;
    /**
     * These menu items are assigned only in onCreateOptionsMenu when currentScreen is 2. Until
     * then they are null, which is why showPauseItem and updateStatus check playItem or pauseItem
     * before toggling them.
     */
    MenuItem playItem;
    MenuItem pauseItem;
    MenuItem discardItem;
    MenuItem removeItem;
    MenuItem deleteTorrentFileItem;
    MenuItem deleteDataItem;
    MenuItem deleteTorrentFileAndDataItem;
    MenuItem updateTrackerItem;
    MenuItem recheckItem;
    MenuItem editTrackerItem;
    MenuItem shareItem;
    /**
     * These field listeners return false, leaving the click unconsumed, while the inline listeners
     * set in onCreateOptionsMenu return true.
     */
    MenuItem.OnMenuItemClickListener playListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public final boolean onMenuItemClick(MenuItem menuItem) {
            playTorrent();
            return false;
        }
    };
    MenuItem.OnMenuItemClickListener pauseListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public final boolean onMenuItemClick(MenuItem menuItem) {
            pauseTorrent();
            return false;
        }
    };
    MenuItem.OnMenuItemClickListener updateTrackerListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public final boolean onMenuItemClick(MenuItem menuItem) {
            updateTracker();
            return false;
        }
    };
    MenuItem.OnMenuItemClickListener editTrackersListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public final boolean onMenuItemClick(MenuItem menuItem) {
            editTrackers();
            return false;
        }
    };
    MenuItem.OnMenuItemClickListener recheckListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public final boolean onMenuItemClick(MenuItem menuItem) {
            recheckTorrent();
            return false;
        }
    };
    MenuItem.OnMenuItemClickListener shareListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public final boolean onMenuItemClick(MenuItem menuItem) {
            shareTorrent();
            return false;
        }
    };

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity is anything other than
        // MainActivity.
        mainActivity = (MainActivity) activity;
        app = (PTorrentApplication) mainActivity.getApplication();
    }

    /**
     * List order fixes the pager positions 0 to 5. The adapter count, page titles, colorizer and
     * updateStatus all index this list by pager position, so it must be filled before the adapter
     * is set in onViewCreated.
     */
    public List<TabInfo> tabs = new ArrayList<>();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the compact layout takes part in the options menu. In other layouts
        // onCreateOptionsMenu is never called for this fragment and the menu item fields stay
        // null.
        if (app.layoutMode == PTorrentApplication.LayoutMode.COMPACT) {
            setHasOptionsMenu(true);
        }
        // Each tab gets a title from resources and its own opaque ARGB indicator color. The title
        // strings double as the keys that updateStatus compares against to pick which page views
        // to fill.
        tabs.add(new TabInfo(getString(R.string.tab_main), 0xFF0000FF));
        tabs.add(new TabInfo(getString(R.string.tab_files), 0xFFFF0000));
        tabs.add(new TabInfo(getString(R.string.tab_peers), 0xFF00FF00));
        tabs.add(new TabInfo(getString(R.string.tab_trackers), 0xFFFFFF00));
        tabs.add(new TabInfo(getString(R.string.tab_availability), 0xFF00FFFF));
        tabs.add(new TabInfo(getString(R.string.tab_pieces), 0xFFFF00FF));
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Menu creation can arrive after the fragment is removed. Returning early avoids getString
        // and the activity calls, which need an attached fragment.
        if (!isAdded())
            return;
        // Only when currentScreen is 2 is the detail menu built. Otherwise the menu is passed on
        // untouched and the item fields keep their earlier values.
        if (app.currentScreen == 2) {
            if (mainActivity.toolbar != null) {
                // Items then go into the toolbar's own menu rather than the one passed in, while
                // the passed inflater is still used.
                menu = mainActivity.toolbar.getMenu();
            }
            mainActivity.setTitle(getString(R.string.torrent_details));
            // Clearing first stops items from piling up when the menu is rebuilt.
            menu.clear();
            menuInflater.inflate(R.menu.menu_torrent_detail, menu);
            // findItem returns null when the inflated menu lacks the id, and the following
            // setOnMenuItemClickListener call would then throw.
            playItem = menu.findItem(R.id.action_detail_torrent_play);
            playItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    playTorrent();
                    return true;
                }
            });
            pauseItem = menu.findItem(R.id.action_detail_torrent_pause);
            pauseItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    pauseTorrent();
                    return true;
                }
            });
            discardItem = menu.findItem(R.id.action_detail_torrent_discard);
            discardItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    discardTorrent();
                    return true;
                }
            });
            removeItem = menu.findItem(R.id.action_detail_remove_torrent);
            removeItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Each of the four removal items looks up the index entry by the displayed
                    // name, queues its id and key on removalQueue, then asks MainActivity to
                    // remove that torrent. They differ only in the action constant.
                    PTorrentApplication.TorrentIndex.Entry entry = app.torrentIndex.find(nameView.getText().toString());
                    app.removalQueue.add(entry.id, entry.key);
                    // Like every command sent from this class, the action constant is passed minus
                    // one.
                    mainActivity.removeTorrent(nameView.getText().toString(), PTorrentApplication.TorrentAction.REMOVE - 1);
                    return true;
                }
            });
            deleteTorrentFileItem = menu.findItem(R.id.action_detail_delete_torrent_file);
            deleteTorrentFileItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    PTorrentApplication.TorrentIndex.Entry entry = app.torrentIndex.find(nameView.getText().toString());
                    app.removalQueue.add(entry.id, entry.key);
                    mainActivity.removeTorrent(nameView.getText().toString(), PTorrentApplication.TorrentAction.DELETE_TORRENT_FILE - 1);
                    return true;
                }
            });
            deleteDataItem = menu.findItem(R.id.action_detail_delete_data_only);
            deleteDataItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    PTorrentApplication.TorrentIndex.Entry entry = app.torrentIndex.find(nameView.getText().toString());
                    app.removalQueue.add(entry.id, entry.key);
                    mainActivity.removeTorrent(nameView.getText().toString(), PTorrentApplication.TorrentAction.DELETE_DATA - 1);
                    return true;
                }
            });
            deleteTorrentFileAndDataItem = menu.findItem(R.id.action_detail_delete_torrent_file_and_data);
            deleteTorrentFileAndDataItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    PTorrentApplication.TorrentIndex.Entry entry = app.torrentIndex.find(nameView.getText().toString());
                    app.removalQueue.add(entry.id, entry.key);
                    mainActivity.removeTorrent(nameView.getText().toString(), PTorrentApplication.TorrentAction.DELETE_TORRENT_FILE_AND_DATA - 1);
                    return true;
                }
            });
            updateTrackerItem = menu.findItem(R.id.action_detail_torrent_update_tracker);
            updateTrackerItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    updateTracker();
                    return true;
                }
            });
            recheckItem = menu.findItem(R.id.action_detail_torrent_recheck);
            recheckItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    recheckTorrent();
                    return true;
                }
            });
            editTrackerItem = menu.findItem(R.id.action_detail_torrent_edit_tracker);
            editTrackerItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    editTrackers();
                    return true;
                }
            });
            shareItem = menu.findItem(R.id.action_detail_torrent_action_share);
            shareItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    shareTorrent();
                    return true;
                }
            });
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.torrent_detail_fragment, container, false);
        nameView = (TextView) rootView.findViewById(R.id.detail_torrent_name);
        progressBar = (ProgressBar) rootView.findViewById(R.id.detail_torrent_progressbar);
        statsView = (TextView) rootView.findViewById(R.id.detail_torrent_stats);
        progressStatusView = (TextView) rootView.findViewById(R.id.detail_torrent_progressbar_status);
        // Only the compact layout attaches the swipe handler to the stats area.
        if (app.layoutMode == PTorrentApplication.LayoutMode.COMPACT) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            statsLayout = (RelativeLayout) rootView.findViewById(R.id.detail_torrent_stats_layout);
            // The second argument is densityDpi divided by ten in integer math, so 480 dpi gives
            // 48 and 420 dpi gives 42.
            statsLayout.setOnTouchListener(new SwipeListener(getActivity(), (displayMetrics.densityDpi / 10)));
        }
        return rootView;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Clear the child fragment manager field by reflection; its name comes from resources.
        try {
            Field field = Fragment.class.getDeclaredField(getString(R.string.childFrgMgr));
            field.setAccessible(true);
            field.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // Get the ViewPager and set its PagerAdapter so that it can display items
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // Pages are nested inside this fragment, so they are managed by its child fragment
        // manager, not the activity's.
        viewPager.setAdapter(new TorrentPagerAdapter(getChildFragmentManager()));
        // Give the SlidingTabLayout the ViewPager
        slidingTabs = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        slidingTabs.setViewPager(viewPager);
        // The colorizer reads the colors stored in TabInfo by position. Any position outside the
        // tab list would throw IndexOutOfBoundsException.
        slidingTabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public final int getIndicatorColor(int position) {
                return tabs.get(position).indicatorColor;
            }

            @Override
            public final int getDividerColor(int position) {
                return tabs.get(position).dividerColor;
            }
        });
    }

    /**
     * Switches from the play item to the pause item only when play is currently visible, so
     * repeated calls do nothing. pauseItem is assumed set whenever playItem is, since both are
     * assigned together in onCreateOptionsMenu.
     */
    private void showPauseItem() {
        if (playItem != null && playItem.isVisible()) {
            playItem.setVisible(false);
            pauseItem.setVisible(true);
            if (mainActivity.toolbar != null) {
                // After a visibility change, the toolbar's show-as-action settings are applied
                // again.
                MenuUtils.applyShowAsAction(mainActivity, mainActivity.toolbar.getMenu());
            }
        }
    }

    public final void updateStatus(PTorrentApplication.TorrentData data) {
        // Views used below are fragment-owned, and getString needs an attached fragment, so
        // detached calls are dropped.
        if (!isAdded())
            return;
        PTorrentApplication.TorrentState state;
        String text = "";
        String statsText = "";
        // Every call first shows the name and resets the bar to 0. When data.found is 0, the status
        // and stats lines are set to empty strings further down and the bar stays at 0.
        nameView.setText(data.name);
        progressBar.setProgress(0);
        if (data.found != 0) {
            // data.state is used directly as an ordinal into TorrentState.values(). A value
            // outside that range throws ArrayIndexOutOfBoundsException, which the
            // IllegalStateException handler below does not catch.
            state = PTorrentApplication.TorrentState.values()[data.state];
            Drawable drawable;
            // When data.paused is set, the bar always uses the paused drawable whatever the state. The
            // status text still names the state, followed by either the queued or the paused
            // suffix.
            if (data.paused) {
                // In the paused branch the switch picks only the text. Finished reports the
                // seeding string here and in the running branch alike.
                switch (state) {
                    case downloading: {
                        statusText = getString(R.string.status_downloading);
                        break;
                    }
                    case seeding: {
                        statusText = getString(R.string.status_seeding);
                        break;
                    }
                    case checking_files: {
                        statusText = getString(R.string.status_checking_files);
                        break;
                    }
                    case checking_resume_data: {
                        statusText = getString(R.string.status_checking_resume_data);
                        break;
                    }
                    case downloading_metadata: {
                        statusText = getString(R.string.status_downloading_metadata);
                        break;
                    }
                    case finished: {
                        statusText = getString(R.string.status_seeding);
                        break;
                    }
                    default: {
                        // Unknown states show the unknown string followed by the enum constant's
                        // name.
                        statusText = getString(R.string.status_unknown) + state;
                    }
                }
                // A queued torrent keeps the pause item shown. A truly paused one swaps to the
                // play item so the user can resume it.
                if (data.queued) {
                    statusText = statusText + getString(R.string.colon) + getString(R.string.status_queued);
                    if (app.layoutMode == PTorrentApplication.LayoutMode.COMPACT) {
                        showPauseItem();
                    }
                } else {
                    statusText += getString(R.string.colon) + getString(R.string.status_paused);
                    if (app.layoutMode == PTorrentApplication.LayoutMode.COMPACT && pauseItem != null && pauseItem.isVisible()) {
                        pauseItem.setVisible(false);
                        playItem.setVisible(true);
                        if (mainActivity.toolbar != null) {
                            MenuUtils.applyShowAsAction(mainActivity, mainActivity.toolbar.getMenu());
                        }
                    }
                }
                drawable = ContextCompat.getDrawable(mainActivity, R.drawable.progressbar_paused);
            } else {
                // A running torrent always offers pause in the compact menu.
                if (app.layoutMode == PTorrentApplication.LayoutMode.COMPACT) {
                    showPauseItem();
                }
                switch (state) {
                    case downloading: {
                        drawable = ContextCompat.getDrawable(mainActivity, R.drawable.progressbar_downloading);
                        statusText = getString(R.string.status_downloading);
                        break;
                    }
                    case seeding: {
                        drawable = ContextCompat.getDrawable(mainActivity, R.drawable.progressbar_seeding);
                        statusText = getString(R.string.status_seeding);
                        break;
                    }
                    case checking_files: {
                        drawable = ContextCompat.getDrawable(mainActivity, R.drawable.progressbar_checking);
                        statusText = getString(R.string.status_checking_files);
                        break;
                    }
                    case checking_resume_data: {
                        drawable = ContextCompat.getDrawable(mainActivity, R.drawable.progressbar_checking);
                        statusText = getString(R.string.status_checking_resume_data);
                        break;
                    }
                    case downloading_metadata: {
                        drawable = ContextCompat.getDrawable(mainActivity, R.drawable.progressbar_preparing);
                        statusText = getString(R.string.status_downloading_metadata);
                        break;
                    }
                    case finished: {
                        drawable = ContextCompat.getDrawable(mainActivity, R.drawable.progressbar_seeding);
                        statusText = getString(R.string.status_seeding);
                        break;
                    }
                    default: {
                        drawable = ContextCompat.getDrawable(mainActivity, R.drawable.progressbar_paused);
                        statusText = getString(R.string.status_unknown) + state;
                    }
                }
            }
            // getDrawable can return null, and then the old drawable stays. Copying the current
            // bounds lets the new drawable draw at the bar's present size without waiting for a
            // new layout.
            if (drawable != null) {
                drawable.setBounds(progressBar.getProgressDrawable().getBounds());
                progressBar.setProgressDrawable(drawable);
            }
            // Progress is set after the drawable swap so the new drawable shows the current value.
            progressBar.setProgress(data.progress);
            progressBar.setVisibility(View.VISIBLE);
            // The wide layout keeps the stats on one line with a space, while the others break the
            // line before the ETA.
            String newLine = (app.layoutMode == PTorrentApplication.LayoutMode.WIDE) ? " " : getString(R.string.new_line);
            // 1000000 is the value of data.progress treated as complete, and the ETA is left out at that
            // value. The same threshold disables the download toggle and rating bar on the main
            // tab.
            String eta = (data.progress != 1000000) ? getString(R.string.status_eta) + PTorrentApplication.formatEta(data.eta) : "";
            Display display = ((WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            // Width in dp is pixels times 160 over densityDpi, in integer math. For example 1080
            // px at 480 dpi gives 360, which exceeds 320, so size and have share a line. 480 px at
            // 240 dpi gives exactly 320, so a line break is used.
            int widthDp = outMetrics.widthPixels * 160 / outMetrics.densityDpi;
            // The ratio is uploaded over downloaded, or 0 when nothing has been downloaded. For
            // example 3 GB up over 2 GB down gives 1.5, which goes through formatNumber with 4 as
            // its second argument.
            statsText = (new StringBuilder())
                    .append(getString(R.string.space)).append(getString(R.string.status_peers)).append(getString(R.string.colon_space))
                    .append(data.connectedPeers).append("/").append(data.totalPeers).append(getString(R.string.space)).append(getString(R.string.status_ratio)).append(getString(R.string.colon_space))
                    .append(PTorrentApplication.formatNumber((data.downloaded != 0) ? ((double) data.uploaded / data.downloaded) : 0, 4))
                    .append(getString(R.string.status_up)).append(PTorrentApplication.formatSize(data.uploadRate, getString(R.string.per_second)))
                    .append(getString(R.string.status_down)).append(PTorrentApplication.formatSize(data.downloadRate, getString(R.string.per_second)))
                    .append(newLine).append(eta).append(getString(R.string.space)).append(getString(R.string.status_size)).append(getString(R.string.colon_space))
                    .append(PTorrentApplication.formatSize(data.totalSize, ""))
                    .append((widthDp > 320) ? getString(R.string.space) : getString(R.string.new_line))
                    .append(getString(R.string.status_have)).append(getString(R.string.colon_space))
                    .append(PTorrentApplication.formatSize(data.haveBytes, "")).append(getString(R.string.space)).append(getString(R.string.status_uploaded))
                    .append(getString(R.string.colon_space)).append(PTorrentApplication.formatSize(data.uploaded, ""))
                    .toString();
            // data.progress is scaled by 10000 to give the percentage, so 500000 shows as 50 and 1000000
            // shows as 100.
            text = statusText + " " + PTorrentApplication.formatNumber(data.progress / 10000.0, 5) + getString(R.string.percentage);
        }
        // Both lines are written even when data.found is 0, so text left over from an earlier
        // torrent is cleared to empty.
        progressStatusView.setText(text);
        statsView.setText(statsText);

        // Fragment.getString throws IllegalStateException when a page is not attached to an
        // activity. Such failures during the tab update are logged and the update is dropped.
        try {
            com.example.android.detail.TorrentDetailFragment currentFragment;
            Bundle args;
            String tag;
            CharSequence pieceSize;
            // Only the page at the current pager position is refreshed. Other pages receive data
            // only when they become current and another update arrives.
            int currentItem = viewPager.getCurrentItem();
            currentFragment = (com.example.android.detail.TorrentDetailFragment) tabs.get(currentItem).fragment;
            pieceSize = null;
            // The page is null until the adapter has created it. When it is missing or not
            // resumed, no page is filled and the data buffers are not swapped.
            if (currentFragment != null && currentFragment.isResumed()) {
                currentFragment.torrent = data;
                args = currentFragment.getArguments();
                if (args != null) {
                    // The page kind is found by comparing its "kt" argument with the tab title
                    // strings. Only the matching branch runs.
                    tag = args.getCharSequence("kt").toString();
                    if (tag.equals(currentFragment.getString(R.string.tab_main))) {
                        // Only exact powers of two from 16 KiB to 8 MiB get a size label. Any
                        // other length shows as its raw byte count, so 3000000 is printed as
                        // 3000000.
                        switch (data.pieceLength) {
                            case 16 * 1024:
                                pieceSize = currentFragment.getString(R.string.size16kb);
                                break;
                            case 32 * 1024:
                                pieceSize = currentFragment.getString(R.string.size32kb);
                                break;
                            case 64 * 1024:
                                pieceSize = currentFragment.getString(R.string.size64kb);
                                break;
                            case 128 * 1024:
                                pieceSize = currentFragment.getString(R.string.size128kb);
                                break;
                            case 256 * 1024:
                                pieceSize = currentFragment.getString(R.string.size256kb);
                                break;
                            case 512 * 1024:
                                pieceSize = currentFragment.getString(R.string.size512kb);
                                break;
                            case 1024 * 1024:
                                pieceSize = currentFragment.getString(R.string.size1mb);
                                break;
                            case 2 * 1024 * 1024:
                                pieceSize = currentFragment.getString(R.string.size2mb);
                                break;
                            case 4 * 1024 * 1024:
                                pieceSize = currentFragment.getString(R.string.size4mb);
                                break;
                            case 8 * 1024 * 1024:
                                pieceSize = currentFragment.getString(R.string.size8mb);
                                break;
                            default:
                                pieceSize = data.pieceLength + "";
                        }
                        currentFragment.savePathView.setText(data.savePath);

                        String totalSize = "";
                        // A zero total size leaves the field empty instead of showing a formatted
                        // zero.
                        if (data.totalSize != 0) {
                            totalSize = PTorrentApplication.formatSize(data.totalSize,
                                    "");
                        }
                        currentFragment.totalSizeView.setText(totalSize);

                        currentFragment.hashView.setText(data.infoHash);
                        String availability = "";
                        // Both availability and the piece line stay empty while data.pieceCount is 0.
                        // Availability is data.availability divided by 100, so 8750 shows as 87.5.
                        if (data.pieceCount != 0) {
                            availability = PTorrentApplication.formatNumber(data.availability / 100.0,
                                    5) + currentFragment.getString(R.string.percentage);
                        }
                        currentFragment.availabilityTextView.setText(availability);

                        String pieces = "";
                        if (data.pieceCount != 0) {
                            // For example 1200 pieces of 1 MiB with 300 held gives "1200 x " plus
                            // the 1 MiB label, then ", (" plus the have label, colon, 300 and the
                            // closing bracket.
                            pieces = data.pieceCount + " x " + pieceSize + ", (" +
                                    currentFragment.getString(R.string.p_have) + currentFragment.getString(R.string.colon_space) +
                                    data.havePieces + currentFragment.getString(R.string.close_bracket);
                        }
                        currentFragment.piecesView.setText(pieces);

                        currentFragment.commentView.setText(data.comment);

                        currentFragment.creatorView.setText(data.creator);
                        // At complete progress the checkbox is disabled and no listener is
                        // attached. Below it, each update attaches a fresh listener bound to the
                        // current data.
                        if (data.progress == 1000000) {
                            currentFragment.sequentialCheckBox.setEnabled(false);
                        } else {
                            currentFragment.sequentialCheckBox.setEnabled(true);
                            currentFragment.sequentialCheckBox.setOnClickListener(new com.example.android.detail.TorrentDetailFragment.SequentialClickListener(currentFragment, data));
                        }
                        currentFragment.sequentialCheckBox.setChecked(data.sequential);
                        if (data.progress == 1000000) {
                            currentFragment.priorityBar.setEnabled(false);
                        } else {
                            currentFragment.priorityBar.setEnabled(true);
                            // The listener is attached before setRating, so RatingBar calls it on
                            // every update with fromUser false.
                            currentFragment.priorityBar.setOnRatingBarChangeListener(new com.example.android.detail.TorrentDetailFragment.PriorityChangeListener(currentFragment, data));
                        }
                        currentFragment.priorityBar.setRating(data.priority);
                        currentFragment.priorityBar.setVisibility(View.VISIBLE);
                    } else if (tag.equals(currentFragment.getString(R.string.tab_files))) {
                        // The file tree is rebuilt from scratch on every update. Entries are
                        // cleared, a new TreeSelection is built from paths, count and priorities,
                        // the root children are collected, and then their selection is refreshed.
                        FilesAdapter adapter = currentFragment.filesAdapter;
                        adapter.torrent = data;
                        adapter.entries.clear();
                        if (adapter.torrent != null) {
                            adapter.fileTree = adapter.torrentFileTree.new TreeSelection(adapter.torrent.filePaths, adapter.torrent.fileCount, adapter.torrent.filePriorities, null);
                            adapter.fileTree.cursor.collectRootChildren(adapter.entries);
                            adapter.fileTree.refreshSelected(adapter.entries);
                        } else {
                            adapter.fileTree = null;
                        }
                        currentFragment.filesAdapter.notifyDataSetChanged();
                    } else if (tag.equals(currentFragment.getString(R.string.tab_peers))) {
                        currentFragment.peersAdapter.torrent = data;
                        currentFragment.peersAdapter.notifyDataSetChanged();
                    } else if (tag.equals(currentFragment.getString(R.string.tab_trackers))) {
                        currentFragment.trackersAdapter.torrent = data;
                        currentFragment.trackersAdapter.notifyDataSetChanged();
                    } else if (tag.equals(currentFragment.getString(R.string.tab_availability))) {
                        PTorrentApplication.log("Av:id:" + currentFragment.availabilityState.id);
                        // lockCanvas returns null while the surface is not ready. That case is
                        // logged and nothing is drawn this round.
                        Canvas canvas = currentFragment.availabilityView.getHolder().lockCanvas();
                        if (canvas != null) {
                            try {
                                // Drawing is serialized on the surface holder.
                                synchronized (currentFragment.availabilityView.getHolder()) {
                                    // A change in width or piece count since the last draw is only logged
                                    // here. Drawing goes ahead either way.
                                    if (data.availabilityWidth != currentFragment.availabilityState.lastWidth || data.availabilityPieces != currentFragment.availabilityState.lastPieces) {
                                        PTorrentApplication.log("av diff");
                                    }
                                    // A zero bitmap height, or a torrent still fetching metadata,
                                    // clears the surface instead of drawing.
                                    int height = data.availabilityRows * data.availabilityRowHeight;
                                    if (height == 0 || data.state == PTorrentApplication.TorrentState.downloading_metadata.ordinal()) {
                                        PTorrentApplication.log("cl:bo:" + data.availabilityRows + ",xi:" + data.availabilityRowHeight);
                                        MySurfaceView.clear(canvas);
                                    } else {
                                        if (data.availabilityPixels == null) {
                                            PTorrentApplication.log("si null");
                                        } else {
                                            PTorrentApplication.log("jw:" + data.availabilityPieces + ",co:" + data.availabilityWidth + ",si:" + data.availabilityPixels.length + ",bo:" + data.availabilityRows + ",xi:" + data.availabilityRowHeight + ",bn:" + data.availabilityHave);
                                        }
                                        // createBitmap throws if data.availabilityPixels is null, if the width
                                        // data.availabilityWidth is not positive, or if the array holds fewer
                                        // than availabilityWidth times height entries.
                                        Bitmap bitmap = Bitmap.createBitmap(data.availabilityPixels, data.availabilityWidth, height, Bitmap.Config.ARGB_8888);
                                        MySurfaceView.drawBitmap(canvas, bitmap);
                                    }
                                }
                            } finally {
                                // Posting in finally releases the locked canvas even when bitmap
                                // creation throws, so later lockCanvas calls can still succeed.
                                currentFragment.availabilityView.getHolder().unlockCanvasAndPost(canvas);
                            }
                        } else {
                            PTorrentApplication.log("Canvas null");
                        }
                    } else if (tag.equals(currentFragment.getString(R.string.tab_pieces))) {
                        currentFragment.piecesAdapter.torrent = data;
                        currentFragment.piecesAdapter.notifyDataSetChanged();
                    }
                }
                // Swap the application's two torrent data buffers.
                PTorrentApplication.TorrentData shownData = app.currentData;
                app.currentData = app.spareData;
                app.spareData = shownData;
            }
        } catch (IllegalStateException e) {
            PTorrentApplication.logException(e);
        }
    }

    final void playTorrent() {
        // Every command names its torrent by the text currently in nameView, which updateStatus
        // sets from data.name.
        mainActivity.sendTorrentCommand(nameView.getText().toString(), PTorrentApplication.TorrentAction.START - 1);
    }

    final void pauseTorrent() {
        mainActivity.sendTorrentCommand(nameView.getText().toString(), PTorrentApplication.TorrentAction.PAUSE - 1);
    }

    final void recheckTorrent() {
        mainActivity.sendTorrentCommand(nameView.getText().toString(), PTorrentApplication.TorrentAction.RECHECK - 1);
    }

    final void shareTorrent() {
        // The lookup runs off the main thread. The application lock is held only around the call
        // to getMagnetUri, and the send intent is started afterwards.
        new Thread() {
            @Override
            public final void run() {
                String magnetUri;
                app.getLock().lock();
                try {
                    magnetUri = mainActivity.getMagnetUri(nameView.getText().toString());
                } finally {
                    app.getLock().unlock();
                }
                // The magnet URI goes out as EXTRA_TEXT, with a MIME type taken from a string
                // resource.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType(getString(R.string.res_type));
                intent.putExtra(Intent.EXTRA_TEXT, magnetUri);
                startActivity(intent);
            }
        }.start();
    }

    final void updateTracker() {
        mainActivity.sendTorrentCommand(nameView.getText().toString(), PTorrentApplication.TorrentAction.UPDATE_TRACKER - 1);
    }

    /**
     * Runs on a worker thread. Trackers are copied under the application lock into a fixed array
     * of 50 slots, then joined one per line up to the first null slot, so at most 50 are listed.
     */
    final void editTrackers() {
        new Thread() {
            @Override
            public final void run() {
                RetainedHandlerFragment retainedHandlerFragment;
                String[] trackers;
                String name;
                name = nameView.getText().toString();
                trackers = new String[50];
                StringBuilder stringBuilder = new StringBuilder();
                app.getLock().lock();
                try {
                    app.getTrackers(name, trackers);
                } finally {
                    app.getLock().unlock();
                }
                for (String tracker : trackers) {
                    if (tracker == null)
                        break;
                    stringBuilder.append(tracker).append(getString(R.string.new_line));
                }
                // When no fragment with tag "db" is found, nothing is shown. Otherwise message 12,
                // carrying the tracker text and torrent name, is posted to its handler after 50
                // ms.
                retainedHandlerFragment = (RetainedHandlerFragment) getActivity().getSupportFragmentManager().findFragmentByTag("db");
                if (retainedHandlerFragment != null) {
                    PTorrentApplication.DialogParams dialogParameters = new PTorrentApplication.DialogParams();
                    dialogParameters.text = stringBuilder.toString();
                    dialogParameters.torrentName = name;
                    retainedHandlerFragment.dialogHandler.sendMessageDelayed(retainedHandlerFragment.dialogHandler.obtainMessage(12, dialogParameters), 50);
                }
            }
        }.start();
    }

    static void discardTorrent() {

    }

    /**
     * Holds a tab's title and colors, plus the page fragment the pager adapter creates.
     * updateStatus reads that fragment to reach the current page. Every tab gets the same divider
     * color.
     */
    final public static class TabInfo {
        final CharSequence title;
        final int indicatorColor;
        final int dividerColor;
        public Fragment fragment;

        TabInfo(CharSequence title, int color) {
            this.title = title;
            this.indicatorColor = color;
            this.dividerColor = 0xFF888888;
            this.fragment = null;
        }
    }

    /**
     * getItem caches each page in its TabInfo and returns the cached instance on later calls, so
     * updateStatus can reach a page by pager position.
     */
    final class TorrentPagerAdapter extends FragmentStatePagerAdapter {
        TorrentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int i) {
            Fragment fragment;
            TabInfo t = tabs.get(i);
            // Create the tab's fragment once and reuse it afterwards.
            if (t.fragment == null) {
                fragment = com.example.android.detail.TorrentDetailFragment
                        .newInstance(t.title, t.indicatorColor, t.dividerColor);
                t.fragment = fragment;
            } else {
                fragment = t.fragment;
            }
            return fragment;
        }

        @Override
        public final int getCount() {
            // The page count is read from the tab list, so adding a TabInfo adds a page with no
            // change here.
            return tabs.size();
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return tabs.get(position).title;
        }
    }

}
