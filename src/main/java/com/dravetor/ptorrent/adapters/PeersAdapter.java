/*
 * Fills one row per peer from the torrent's parallel per-peer arrays, all indexed by list
 * position. Each row shows a flag image, the address, upload and download rates, the country code,
 * the client, transfer totals and progress. Flags and transport type are filled and shown only
 * when app.debugMode is on, and hidden otherwise.
 */
package com.dravetor.ptorrent.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravetor.ptorrent.MainActivity;
import com.dravetor.ptorrent.PTorrentApplication;
import com.dravetor.ptorrent.pro.R;

public final class PeersAdapter extends BaseAdapter {

    public PTorrentApplication.TorrentData torrent;

    LayoutInflater inflater;

    MainActivity activity;
    PTorrentApplication app;


    /**
     * The context must be a MainActivity whose application is a PTorrentApplication, or the casts
     * throw ClassCastException.
     */
    public PeersAdapter(Context context) {
        activity = (MainActivity) context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        app = (PTorrentApplication) activity.getApplication();
    }


    @Override
    public int getCount() {

        // peerCount is the row count; every per-peer array must hold at least that many entries.
        return (torrent != null) ? torrent.peerCount : 0;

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

        View vi = convertView;

        if (convertView == null) {
            vi = inflater.inflate(R.layout.tab_peers_row, parent, false);
        }

        ImageView countryFlagImage =  (ImageView) vi.findViewById(R.id.peer_country_flag_image);
        TextView ipDetails =    (TextView) vi.findViewById(R.id.peer_ip_details);
        TextView upSpeed =      (TextView) vi.findViewById(R.id.peer_up_speed);
        TextView dnSpeed =      (TextView) vi.findViewById(R.id.peer_dn_speed);
        TextView countryCode =  (TextView) vi.findViewById(R.id.peer_country_code);
        TextView debugFlags =  (TextView) vi.findViewById(R.id.peer_debug_flags);
        TextView transportType =(TextView) vi.findViewById(R.id.peer_transport_type);
        TextView clientName =   (TextView) vi.findViewById(R.id.peer_client_name);
        TextView uploaded =     (TextView) vi.findViewById(R.id.peer_uploaded);
        TextView downloaded =   (TextView) vi.findViewById(R.id.peer_downloaded);
        TextView progressPpm =(TextView) vi.findViewById(R.id.peer_progress_ppm);


        String country;

        // charAt(0) needs a non-empty code. A code starting with an uppercase letter is lowercased
        // to form a drawable name; any other code uses the blank_flag name.
        if (Character.isUpperCase(torrent.peerCountries[position].charAt(0))) {
            country = torrent.peerCountries[position].toLowerCase();
            // A lowercased code equal to the do_flag string gets the underscore string appended
            // before lookup, so it maps to a differently named drawable.
            if (country.equals(activity.getString(R.string.do_flag))) {
                country =   country + activity.getString(R.string.underscore);
            }
        }
        else {
            country = activity.getString(R.string.blank_flag);
        }

        // The drawable is found by name as drawable_path plus the country string in this package;
        // getIdentifier returns 0 when no resource matches.
        countryFlagImage.setImageResource(
                activity.getResources()
                        .getIdentifier(activity.getString(R.string.drawable_path) + country,
                                null, activity.getPackageName()));

        ipDetails.setText(torrent.peerAddresses[position]);
        // Rates are formatted with the per_second suffix and prefixed by the up or down label.
        upSpeed.setText(activity.getString(R.string.status_up) +
                PTorrentApplication.formatSize(torrent.peerUpRates[position], activity.getString(R.string.per_second)));
        dnSpeed.setText(activity.getString(R.string.status_down) +
                PTorrentApplication.formatSize(torrent.peerDownRates[position], activity.getString(R.string.per_second)));
        countryCode.setText(torrent.peerCountries[position]);

        if (app.debugMode) {
            // Both debug fields are rewritten only in this branch.
            debugFlags.setText(torrent.peerFlags[position]);
            transportType.setText(torrent.peerTransports[position]);
            debugFlags.setVisibility(View.VISIBLE);
            transportType.setVisibility(View.VISIBLE);
        }
        else {
            debugFlags.setVisibility(View.GONE);
            transportType.setVisibility(View.GONE);
        }

        clientName.setText(torrent.peerClients[position]);

        // An empty suffix gives plain byte totals, unlike the per-second rates above.
        uploaded.setText(activity.getString(R.string.status_uploaded)
                + activity.getString(R.string.colon)
                + PTorrentApplication.formatSize(torrent.peerUploaded[position], ""));

        downloaded.setText(activity.getString(R.string.status_downloaded)
                + activity.getString(R.string.colon)
                + PTorrentApplication.formatSize(torrent.peerDownloaded[position], ""));
        // peerProgress is in units of 1/10000 of a percent; for example, 123456 shows as 12.3456%.
        progressPpm.setText(PTorrentApplication.formatNumber((double)torrent.peerProgress[position]/10000,5) +
                activity.getString(R.string.percentage));

        return vi;
    }
}
