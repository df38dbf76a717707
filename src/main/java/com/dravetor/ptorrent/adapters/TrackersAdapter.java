/*
 * Lists one row per tracker, up to trackerCount, showing its URL and a peers label built from the
 * tab_peers string, a colon and that tracker's entry in trackerPeers.
 */
package com.dravetor.ptorrent.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravetor.ptorrent.MainActivity;
import com.dravetor.ptorrent.PTorrentApplication;
import com.dravetor.ptorrent.pro.R;

public final class TrackersAdapter extends BaseAdapter {

    public PTorrentApplication.TorrentData torrent;

    LayoutInflater inflater;

    MainActivity activity;

    /**
     * The context must be a MainActivity, or the cast throws ClassCastException.
     */
    public TrackersAdapter (Context context) {
        activity =  (MainActivity) context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public int getCount() {
        // trackerCount is the row count; trackerUrls and trackerPeers must hold at least that many entries.
        return (torrent != null) ? torrent.trackerCount : 0;
    }


    @Override
    public Object getItem(int position) {
        return null;
    }


    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.tab_trackers_row, parent, false);
        }
        TextView trackersUrl = (TextView) vi.findViewById(R.id.trackersUrl);
        TextView trackersPeers = (TextView) vi.findViewById(R.id.trackersPeers);
        trackersUrl.setText(torrent.trackerUrls[position]);
        trackersPeers.setText(activity.getString(R.string.tab_peers) + activity.getString(R.string.colon) +
                (torrent.trackerPeers[position]));
        return vi;
    }

}
