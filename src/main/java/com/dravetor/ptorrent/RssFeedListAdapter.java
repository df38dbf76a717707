/*
 * Binds the list of subscribed feeds to checkbox rows. Each row shows the title, URL, last update
 * value and error message found at its position in the parallel arrays of feedList. Its checkbox
 * adds or removes the feed URL in the shared feedSelection. Selection is keyed by URL, so it is
 * re-read on every bind to set the checkbox and the highlight. Each toggle invalidates the options
 * menu so the list screen can recompute which actions to show.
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

public final class RssFeedListAdapter extends BaseAdapter {

    MainActivity activity;
    PTorrentApplication app;
    LayoutInflater inflater;
    /**
     * Null stands for no data and gives a count of zero rows.
     */
    PTorrentApplication.Feeds feedList;

    public RssFeedListAdapter (Context context) {

        this.activity = (MainActivity) context;

        this.inflater =
            (LayoutInflater) this.activity.getSystemService (Context.LAYOUT_INFLATER_SERVICE);

        this.app = ((PTorrentApplication) this.activity.getApplication ());
    }

    final public int getCount () {
        return (((this.feedList == null) ? 0 : this.feedList.feedCount));
    }

    final public Object getItem (int pos) {
        return (null);
    }

    final public long getItemId (int pos) {
        return (0);
    }

    final public View getView (final int pos, View inView, ViewGroup parent) {

        View v = inView;
        if (v == null)
            v = this.inflater.inflate (R.layout.rss_feed_main_fragment_row, parent, false);

        final CheckBox checkBoxRSS = (CheckBox) v.findViewById (R.id.chkboxRSSFeedMain);

        // A new listener replaces the previous one on each bind, so a recycled row acts on its
        // current pos.
        checkBoxRSS.setOnClickListener (new View.OnClickListener () {

            @Override
            public void onClick (View v) {

                if (checkBoxRSS.isChecked()) {
                    app.feedSelection.selectedFeeds.add (feedList.feedUrls [pos]);
                } else {
                    app.feedSelection.selectedFeeds.remove (feedList.feedUrls [pos]);
                }
                activity.invalidateOptionsMenu ();
            }
        });

        // Selected rows get the highlight colour and others a transparent background, so a
        // recycled row never keeps a stale highlight.
        if (this.app.feedSelection.selectedFeeds.contains (this.feedList.feedUrls [pos])) {
            checkBoxRSS.setChecked(true);
            v.setBackgroundColor(v.getResources().getColor(R.color.torrentHighlightColor));
        } else {
            checkBoxRSS.setChecked(false);
            v.setBackgroundColor(v.getResources().getColor(R.color.transparent));
        }

        TextView title = (TextView) v.findViewById (R.id.txtRssFeedTitle);
        TextView url = (TextView) v.findViewById (R.id.txtRssFeedUrl);
        TextView lastupdateDate = (TextView) v.findViewById (R.id.txtRssFeedUpdate);
        TextView errorMessage = (TextView) v.findViewById (R.id.txtFeedErrorMessage);

        title.setText (this.feedList.feedTitles[pos]);
        url.setText (this.feedList.feedUrls [pos]);
        // Concatenating with an empty string converts the update value to its string form before
        // it is shown.
        lastupdateDate.setText(""+this.feedList.feedUpdates[pos]);
        errorMessage.setText(this.feedList.feedErrors[pos]);

        return (v);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
