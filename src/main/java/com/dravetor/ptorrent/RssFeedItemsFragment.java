/*
 * Shows the items of one feed and starts downloads from them. RssFeedItemsAdapter fills the list,
 * and tapping a row starts one MagnetTask for that item's URI. The start action in the options
 * menu starts one task for each URI held in the shared feedItemSelection. The menu is rebuilt
 * whenever the adapter invalidates it, which keeps the start action visible only while something
 * is selected. onPause drops the adapter's data, and clearSelection empties the selection; both
 * then refresh the list.
 */
package com.dravetor.ptorrent;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dravetor.ptorrent.pro.R;

import java.lang.reflect.Field;

public final class RssFeedItemsFragment extends Fragment {

    PTorrentApplication app;
    MainActivity activity;
    ListView listView;
    RssFeedItemsAdapter adapter;
	MenuItem startItem;

    public RssFeedItemsFragment () {}

    @Override
    public void onAttach (Activity activity) {
        super.onAttach (activity);
        // onAttach runs before every other callback that reads activity and app, so they are set
        // here.
        this.activity = (MainActivity) activity;
        this.app = (PTorrentApplication) this.activity.getApplication ();
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        // Created once per fragment instance, so the same adapter is reattached each time
        // onCreateView builds a new list.
        this.adapter = new RssFeedItemsAdapter (getActivity ());
        setHasOptionsMenu (true);
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        // Inflate the action bar menu
        if (this.isAdded ()) {

            // Menu work happens only when bit 8 of app.menuFlags is set; otherwise only the
            // superclass hook runs.
            if ((this.app.menuFlags & 8) != 0) {

                // When a toolbar exists, its menu is filled instead of the one passed in, and the
                // title is set there.
                if (this.activity.toolbar != null) {
                    menu = this.activity.toolbar.getMenu ();
                    this.activity.setTitle (getString (R.string.title_rss_feed));
                }

                // The menu is cleared only on the feed-list navigation item; elsewhere these
                // entries are added to whatever the menu already holds.
                if (this.app.currentNavItem == PTorrentApplication.NavItem.eNavFeedList)
                    menu.clear ();

                inflater.inflate (R.menu.menu_rss_feed_item, menu);

                startItem = menu.findItem(R.id.action_start_rss_feed_items);
                startItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        startDownloads();
                        return true;
                    }
                });

                // Start is visible only with at least one selected item; for example, a count of 0
                // hides it and a count of 3 shows it.
                if (this.app.feedItemSelection.selectedItemCount () > 0)
                    startItem.setVisible(true);
                else
                    startItem.setVisible(false);

                this.activity.refreshMenu ();
            }

            super.onCreateOptionsMenu (menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {

        boolean result = true;

        switch (item.getItemId ()) {
            case R.id.action_start_rss_feed_items:
                startDownloads();
                break;
            default:
                result = super.onOptionsItemSelected (item);
        }

        return (result);
    }

    protected MenuItem.OnMenuItemClickListener startClickListener = new MenuItem.OnMenuItemClickListener() {
		    public boolean onMenuItemClick(MenuItem item) {
		    	startDownloads();
                return false;
		    }
		};

    protected MenuItem.OnMenuItemClickListener noOpClickListener = new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                doNothing();
                return false;
            }
        };

    static void doNothing() {
    }

    /**
     * Reads the sequential-download preference once, falling back to the resource default, and
     * starts one MagnetTask per selected URI with that flag. For example, 3 selected URIs give
     * three tasks and a toast reporting 3.
     */
    final void startDownloads() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        Boolean defaultSequentialDownloadValue = getResources().getBoolean (R.bool.pref_default_sequential_download);
        Boolean sequentialDownload = preferences.getBoolean (getString (R.string.pref_key_default_sequential_download), defaultSequentialDownloadValue);

        for (String uri : this.app.feedItemSelection.selectedItems) {

            MagnetTask magnetTask = new MagnetTask ();
            magnetTask.app = this.app;
            magnetTask.execute (new MagnetParams (uri, sequentialDownload, false));
        }

        Toast toast = Toast.makeText (getContext (),
            getString (R.string.started) + getString (R.string.space) +
                this.app.feedItemSelection.selectedItemCount () + getString (R.string.space) +
                getString (R.string.feed_items),
                    Toast.LENGTH_LONG);
        toast.show ();

        // The menu is refreshed after the tasks are queued; the selection itself is left unchanged
        // here.
        this.activity.refreshMenu ();
    }

    @Override
    public void onDetach () {

        super.onDetach ();

        try {
            Field childFragmentManager;

            // Looks up a declared field of Fragment whose name comes from a string resource and
            // sets it to null on this instance after detaching. A missing field or denied access
            // is rethrown from onDetach as a RuntimeException.
            childFragmentManager = Fragment.class.getDeclaredField (getString (R.string.childFrgMgr));
            childFragmentManager.setAccessible (true);
            childFragmentManager.set (this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException (e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException (e);
        }
    }

    @Override
    public void onPause () {

        super.onPause ();

        if (this.adapter != null) {
            // Nulling the data makes getCount return 0, so the list stays empty until feedItems is
            // set again.
            this.adapter.feedItems = null;
            this.adapter.notifyDataSetChanged ();
        }
    }

    @Override  
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  
      
        View view = inflater.inflate (R.layout.rss_feed_items_fragment, container, false);
        this.listView = (ListView) view.findViewById (R.id.rss_feed_items_list);
        this.listView.setAdapter (this.adapter);
        this.listView.setOnItemClickListener (new AdapterView.OnItemClickListener () {

            public void onItemClick (AdapterView<?> parent, View view, int position, long id) {

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

                Boolean defaultSequentialDownloadValue = getResources().getBoolean (R.bool.pref_default_sequential_download);
                Boolean sequentialDownload = preferences.getBoolean (getString (R.string.pref_key_default_sequential_download), defaultSequentialDownloadValue);
                // The row position is used as an index into app.currentFeedItems rather than into
                // the adapter's own feedItems.
                String uri =  app.currentFeedItems.itemUris[position];

                MagnetTask magnetTask = new MagnetTask ();
                magnetTask.app = app;
                magnetTask.execute (new MagnetParams (uri, sequentialDownload, false));
            }
        });

        return view;
    }

    public void clearSelection () {

        if (this.adapter != null) {

            // The selection is emptied only while the adapter holds data; the list is refreshed
            // either way.
            if (this.adapter.feedItems != null)
                this.adapter.app.feedItemSelection.selectedItems.clear ();

            this.adapter.notifyDataSetChanged ();
        }
    }
}
