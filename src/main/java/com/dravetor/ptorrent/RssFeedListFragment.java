/*
 * Manages the list of subscribed feeds. RssFeedListAdapter fills the rows, and a row tap is passed
 * to the hosting activity through OnFeedClickListener. The options menu offers add, update, delete
 * and edit actions, whose visibility follows how many feeds are selected in the shared
 * feedSelection. Add and edit open AddRssDialog with arguments that select its mode, while update
 * and delete hand the selected feed URIs to background threads supplied by MainActivity. Edit
 * first queries the feed under the application's session lock on a separate thread, then adds the
 * dialog on the UI thread.
 */
package com.dravetor.ptorrent;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dravetor.ptorrent.dialogs.AddRssDialog;
import com.dravetor.ptorrent.pro.R;
import com.dravetor.ptorrent.utils.MenuUtils;

import java.lang.reflect.Field;
import java.util.Iterator;

public final class RssFeedListFragment extends Fragment {

    MainActivity          activity;
    PTorrentApplication             app;

    ListView                  listView;
    RssFeedListAdapter        adapter;

    /**
     * Hold the last dialog created by showAddFeedDialog and editFeed; each call replaces the
     * previous instance.
     */
    AddRssDialog addFeedDialog = null;
    AddRssDialog editFeedDialog = null;

    MenuItem addItem;
    MenuItem updateItem;
    MenuItem deleteItem;
    MenuItem editItem;
    MenuItem bookmarkItem;


    /**
     * Implemented by the hosting activity to receive the position of a tapped feed row.
     */
    public interface OnFeedClickListener {
        public void onFeedClick (int position);
    }

    OnFeedClickListener listener;

    public RssFeedListFragment () {

    }

    @Override
    public void onAttach (Activity activity) {
        super.onAttach (activity);
        this.activity = (MainActivity) activity;

        this.app = (PTorrentApplication) this.activity.getApplication ();
        try {
            // A failed cast is only logged, which leaves listener null.
            this.listener = (OnFeedClickListener) activity;
        }
        catch (ClassCastException e) {
            PTorrentApplication.logException (e);
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        this.adapter = new RssFeedListAdapter (this.getActivity ());
        setHasOptionsMenu (true);
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        // Inflate the action bar menu
        if (this.isAdded ()) {

            // Menu work happens only when bit 4 of app.menuFlags is set; otherwise only the
            // superclass hook runs.
            if ((this.app.menuFlags & 4) != 0) {

                if (this.activity.toolbar != null) {
                    menu = this.activity.toolbar.getMenu ();
                    this.activity.setTitle (getString (R.string.title_rss_feed));
                }

                // Unlike the items screen, this menu is always cleared before inflating, so
                // entries from a previous inflation never stack up.
                menu.clear ();
                inflater.inflate (R.menu.menu_rss_feed, menu);

                addItem = menu.findItem(R.id.action_add_feed);
                addItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        showAddFeedDialog ();
                        return true;
                    }
                });
                updateItem = menu.findItem(R.id.action_update_feeds);
                updateItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        updateFeeds ();
                        return true;
                    }
                });
                deleteItem = menu.findItem(R.id.action_delete_feeds);
                deleteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        deleteFeeds ();
                        return true;
                    }
                });
                editItem = menu.findItem(R.id.action_edit_feed);
                editItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        editFeed ();
                        return true;
                    }
                });
                bookmarkItem = menu.findItem(R.id.action_bookmark_feed);
                bookmarkItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        doNothing ();
                        return true;
                    }
                });

                // Visibility follows the selection count. With none selected, only add shows. With
                // one, update, delete and edit show. With two or more, update and delete show but
                // edit does not. Bookmark stays hidden in every case.
                if (this.app.feedSelection.selectedFeedCount () > 0) {
                    updateItem.setVisible(true);
                    deleteItem.setVisible(true);
                    addItem.setVisible(false);
                } else {
                    updateItem.setVisible(false);
                    deleteItem.setVisible(false);
                    addItem.setVisible(true);
                }
                if (this.app.feedSelection.selectedFeedCount () == 1) {
                    editItem.setVisible (true);
                } else {
                    editItem.setVisible (false);
                }
                bookmarkItem.setVisible(false);

                if (this.activity.toolbar != null) {
                    // Show-as-action settings are applied to the toolbar menu only when a toolbar
                    // exists.
                    MenuUtils.applyShowAsAction(this.activity, this.activity.toolbar.getMenu ());
                }

                this.activity.refreshMenu ();
            }

            super.onCreateOptionsMenu (menu, inflater);
        }
    }

    @Override
    public void onPause () {
        super.onPause ();

        if (this.adapter != null) {
            // Dropping the list makes getCount return 0 until feedList is assigned again.
            this.adapter.feedList = null;
            this.adapter.notifyDataSetChanged ();
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {

        boolean result = true;

        switch (item.getItemId ()) {
            case R.id.action_add_feed:
                showAddFeedDialog ();
                break;
            case R.id.action_update_feeds:
                updateFeeds ();
                break;
            case R.id.action_delete_feeds:
                deleteFeeds ();
                break;
            case R.id.action_edit_feed:
                editFeed ();
                break;
            // Bookmark is consumed without any effect, matching its inline listener.
            case R.id.action_bookmark_feed:
                break;
            default:
                result = super.onOptionsItemSelected (item);
        }

        return (result);
    }

    /**
     * These listener fields return false, unlike the inline listeners in onCreateOptionsMenu, and
     * only the inline listeners are attached to the menu items there.
     */
    protected MenuItem.OnMenuItemClickListener addClickListener = new MenuItem.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
            showAddFeedDialog ();
            return false;
        }
    };

    protected MenuItem.OnMenuItemClickListener updateClickListener = new MenuItem.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
            updateFeeds ();
            return false;
        }
    };

    protected MenuItem.OnMenuItemClickListener deleteClickListener = new MenuItem.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
            deleteFeeds ();
            return false;
        }
    };

    protected MenuItem.OnMenuItemClickListener editClickListener = new MenuItem.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
            editFeed ();
            return false;
        }
    };

    protected MenuItem.OnMenuItemClickListener bookmarkClickListener = new MenuItem.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
            doNothing ();
            return false;
        }
    };
    
    static void doNothing() {
    }

    /**
     * Builds a new dialog on each call and passes it a fresh feed URI from the application and the
     * add mode value less one. It then shows the dialog through the activity's support fragment
     * manager.
     */
    final void showAddFeedDialog () {

        FragmentManager fragmentManager;
        Bundle args;

        this.addFeedDialog = new AddRssDialog ();

        args = new Bundle ();
        args.putString ("sy", this.app.getNewFeedUri ());
        args.putInt ("ll", PTorrentApplication.FeedDialogMode.eAdd - 1);

        this.addFeedDialog.setArguments (args);

        fragmentManager = getActivity ().getSupportFragmentManager ();
        this.addFeedDialog.show (fragmentManager, "sy");
    }

    final void updateFeeds () {

        // The selected URIs and their count go to a MainActivity thread along with the update
        // action value less one; the method returns as soon as the thread starts.
        PTorrentApplication.FeedSelection.SelectedFeeds feedInfo = this.app.feedSelection.getSelectedFeeds ();

        MainActivity.UpdateFeedsThread updateRss  = new MainActivity.UpdateFeedsThread (this.activity, feedInfo.uris, feedInfo.count, PTorrentApplication.FeedAction.eUpdate - 1);
        updateRss.start ();

    }


    final void deleteFeeds () {

        PTorrentApplication.FeedSelection.SelectedFeeds feedInfo = this.app.feedSelection.getSelectedFeeds ();

        // Same pattern as updateFeeds, but with the delete action value; the deletion runs on that
        // thread and this method does not wait for it.
        MainActivity.DeleteFeedsThread deleteRss = new MainActivity.DeleteFeedsThread (this.activity, feedInfo.uris, feedInfo.count, PTorrentApplication.FeedAction.eDelete - 1);
        deleteRss.start ();

    }

    final void editFeed () {

        // Querying the feed takes the session lock, so it runs off the UI thread; the dialog is
        // then shown on the UI thread.
        new Thread () {

            public void run () {

                String uri = "";
                Bundle args;
                boolean feedOK = false;

                PTorrentApplication.FeedSelection selection = app.feedSelection;

                // Takes the first URI the iterator yields. Edit is shown only with exactly one
                // selection, so this is normally that feed; with nothing selected, the query runs
                // with the initial uri.
                if (!selection.selectedFeeds.isEmpty()) {
                    Iterator<String> iterator = selection.selectedFeeds.iterator();

                    if (iterator.hasNext() ) {
                        uri = iterator.next();
                    }
                }

                // The lock is released in finally, so an exception from queryFeed cannot leave it
                // held; only the feedOk flag is kept from the query.
                app.getSessionLock ().lock ();

                try {

                    PTorrentApplication.FeedQuery query;
                    query = new PTorrentApplication.FeedQuery ();
                    query.uri = uri;

                    app.queryFeed (query);

                    feedOK = query.feedOk;
                }
                finally {
                    app.getSessionLock ().unlock ();
                }

                // The dialog and its arguments are built on this background thread; only adding it
                // to the fragment manager is posted to the UI thread.
                editFeedDialog = new AddRssDialog ();

                args = new Bundle ();
                args.putString ("sy", uri);
                args.putInt ("ll", PTorrentApplication.FeedDialogMode.eEdit - 1);
                args.putBoolean ("ma", feedOK);

                editFeedDialog.setArguments (args);

                // Shown on the UI thread, and only while still attached; a dialog added after the
                // state was saved shows when the screen comes back.
                activity.runOnUiThread (new Runnable () {
                    public void run () {
                        // isAdded guards getActivity, which would return null if the fragment was
                        // detached while the query ran.
                        if (isAdded ()) {
                            FragmentManager fragmentManager = getActivity ().getSupportFragmentManager ();
                            fragmentManager.beginTransaction ().add (editFeedDialog, "oe").commitAllowingStateLoss ();
                        }
                    }
                });
            }

        }.start ();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  

        View view = inflater.inflate (R.layout.rss_feed_list_fragment, container, false);
        this.listView = (ListView) view.findViewById (R.id.rss_feed_list);
        this.listView.setAdapter (this.adapter);
        this.listView.setOnItemClickListener (new AdapterView.OnItemClickListener () {

            public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
                // The tap is forwarded by position only; the activity decides what to do with it.
                listener.onFeedClick (position);
            }
        });

        return view;

    }

    public void clearSelection () {

        if (this.adapter != null) {

            // Clears through clearSelectedFeeds only while the adapter has data; the refresh runs
            // regardless.
            if (this.adapter.feedList != null)
                this.adapter.app.feedSelection.clearSelectedFeeds ();

            this.adapter.notifyDataSetChanged ();
        }

    }

    @Override
    public void onDetach () {

        super.onDetach ();

        try {
            Field childFragmentManager;

            // Same reflective reset as the items screen: the Fragment field named by the string
            // resource is set to null on this instance, and lookup or access failures are rethrown
            // unchecked.
            childFragmentManager = Fragment.class.getDeclaredField (getString (R.string.childFrgMgr));
            childFragmentManager.setAccessible (true);
            childFragmentManager.set (this, null);

        }
        catch (NoSuchFieldException e) {
            throw new RuntimeException (e);
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException (e);
        }
    }

}
