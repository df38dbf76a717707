/*
 * Binds feed items to checkbox rows. Each row shows the title, description and formatted size
 * found at its position in the parallel arrays of feedItems. Its checkbox adds or removes that
 * item's URI in the application-wide feedItemSelection. Selection is keyed by URI, not by
 * position, so it survives view recycling and is re-read on every bind to set the checkbox and the
 * highlight. Each toggle invalidates the options menu so the owning screen can rebuild it from the
 * new selection.
 */
package com.dravetor.ptorrent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dravetor.ptorrent.pro.R;

public final class RssFeedItemsAdapter extends BaseAdapter {

    MainActivity activity;
    PTorrentApplication app;
    LayoutInflater inflater;
    /**
     * Parallel arrays indexed by row position; null means an empty list, since getCount then
     * returns 0.
     */
    PTorrentApplication.FeedItems feedItems;
    
    public RssFeedItemsAdapter (Context context) {

        this.activity = (MainActivity) context;

        this.inflater =
            (LayoutInflater) this.activity.getSystemService (Context.LAYOUT_INFLATER_SERVICE);

        this.app = ((PTorrentApplication) this.activity.getApplication ());
    }
	
	final public int getCount () {
        return (((this.feedItems == null) ? 0 : this.feedItems.itemCount));
    }

    final public Object getItem (int pos) {
        return (null);
    }

    final public long getItemId (int pos) {
        return (0);
    }

    final public View getView (final int pos, View inView, ViewGroup parent) {
        View v = inView;
        if (v == null) {
            v = this.inflater.inflate (R.layout.rss_feed_list_fragment_row, parent, false);
        }

        final CheckBox checkBoxRSS = (CheckBox) v.findViewById (R.id.chkboxRSSFeedList);

        // A recycled row gets a fresh listener on each bind, which replaces the old one, so a
        // click always acts on the current pos rather than the position the view was first created
        // for.
        checkBoxRSS.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBoxRSS.isChecked())
                    app.feedItemSelection.selectedItems.add (feedItems.itemUris[pos]);
                else
                    app.feedItemSelection.selectedItems.remove (feedItems.itemUris[pos]);
                
                // Makes the options menu be recreated, so the start action's visibility follows
                // the new selection count.
                activity.invalidateOptionsMenu();
            }
        });

        // The checked state is set after the listener is attached; setChecked does not fire an
        // OnClickListener, so this sync never changes the selection.
        if (this.app.feedItemSelection.selectedItems.contains(this.feedItems.itemUris[pos])) {
            checkBoxRSS.setChecked(true);
            v.setBackgroundColor(v.getResources().getColor(R.color.torrentHighlightColor));
        }
        else {
            checkBoxRSS.setChecked(false);
            v.setBackgroundColor(v.getResources().getColor(R.color.transparent));
        }
        // display the item's title, description and size
        TextView title = (TextView) v.findViewById (R.id.txtRssFeedsListTitle);
        TextView desc = (TextView) v.findViewById (R.id.txtRssFeedsListDescription);
        TextView size = (TextView) v.findViewById (R.id.txtRssFeedsListSize);

        title.setText (this.app.getString (R.string.feeds_item_title) + this.app.getString (R.string.colon_space) + this.feedItems.itemTitles[pos]);
        desc.setText (this.app.getString (R.string.feeds_item_description) + this.app.getString (R.string.colon_space) + this.feedItems.itemDescriptions[pos]);
        size.setText (this.app.getString (R.string.torrent_size) + this.app.getString (R.string.space)  + PTorrentApplication.formatSize (this.feedItems.itemSizes[pos], ""));

        return (v);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

}
