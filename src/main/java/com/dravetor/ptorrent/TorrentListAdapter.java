/*
 * Binds one row of the torrent list to the position-indexed arrays of a TorrentStatusList that the
 * owning fragment assigns to torrents. Each row shows the name, an optional error, a status line
 * with a percentage, and a detail line with size, peers, ETA or ratio, and rates. A state-specific
 * progress bar drawable accompanies them. A row's checkbox adds or removes that torrent's id in
 * the application's shared torrentSelection. It then makes the activity rebuild its options menu.
 */
package com.dravetor.ptorrent;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravetor.ptorrent.pro.R;

public final class TorrentListAdapter extends BaseAdapter 
{
    MainActivity activity = null;
    PTorrentApplication app = null;
    LayoutInflater inflater = null;
    /**
     * Assigned by TorrentListFragment. When it is null, getCount reports zero rows, so getView is
     * not asked for any row.
     */
    PTorrentApplication.TorrentStatusList torrents = null;

    public TorrentListAdapter(Context ctx)
    {
        activity = (MainActivity) ctx;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        app = (PTorrentApplication) activity.getApplication();
    }

    @Override
    public final int getCount() { return(torrents != null ? torrents.count : 0); }

    /**
     * Rows are addressed only by position into torrents, so no item object or id is provided.
     */
    @Override
    public final Object getItem(int i) { return null; }

    @Override
    public final long getItemId(int i) { return 0; }
    
    /**
     * Fields reused by every getView call as scratch space. Each call overwrites both before using
     * them.
     */
    String statusText, etaText;
    
    @Override
    public final View getView(final int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        if(row == null)
        {
            row = inflater.inflate(R.layout.torrent_main_fragment_row, parent, false);
        }
        final CheckBox checkBox = (CheckBox) row.findViewById(R.id.chk_box);
        checkBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v) 
            {
                // Checks position against the list current at click time, since torrents may have
                // been replaced or cleared after this row was bound.
                if(torrents != null && position < torrents.count)
                {
                    if(checkBox.isChecked())
                    {
                        // Selection is keyed by torrent id, which identifies the torrent even if
                        // its position changes. The checked position is recorded alongside it.
                        app.torrentSelection.selectedIds.add(torrents.ids[position]);
                        app.torrentSelection.checkedPositions[position] = true;
                    }
                    else
                        app.torrentSelection.deselect(torrents.ids[position], position);
                }
                // Runs on every click, so the menu can reflect the new selection count.
                activity.invalidateOptionsMenu();
            }
        });
        
        // Both checkbox state and background are set on each bind, so a recycled row never shows
        // another torrent's selection.
        if(app.torrentSelection.selectedIds.contains(torrents.ids[position]))
        {
            checkBox.setChecked(true);
            row.setBackgroundColor(row.getResources().getColor(R.color.torrentHighlightColor));
        }
        else
        {
            checkBox.setChecked(false);
            row.setBackgroundColor(row.getResources().getColor(R.color.transparent));
        }
        TextView tName = (TextView) row.findViewById(R.id.torrent_name);
        TextView tStatus = (TextView) row.findViewById(R.id.torrent_progressbar_status);
        TextView tDetail = (TextView) row.findViewById(R.id.torrent_stats);
        TextView tError = (TextView) row.findViewById(R.id.torrentErrorMessage);
        
        tName.setText(torrents.names[position]);
        // The error line takes no space when there is no message, because GONE removes it from the
        // layout.
        if(torrents.errors[position] != null && !torrents.errors[position].equals(""))
        {
            tError.setText(torrents.errors[position]);
            tError.setVisibility(View.VISIBLE);
        }
        else
        {
            tError.setText("");
            tError.setVisibility(View.GONE);
        }
        
        ProgressBar progressBar = (ProgressBar) row.findViewById(R.id.torrent_progressbar);
        progressBar.setProgress(0);
        Drawable progressDrawable = null;   
        // states holds the ordinal of each TorrentState value, so its numbering must match the
        // enum's declaration order.
        PTorrentApplication.TorrentState state = PTorrentApplication.TorrentState.values()[torrents.states[position]];
        // A paused torrent gets the paused bar whatever its state. Its text then names the state
        // plus ": queued" when queued and ": paused" otherwise.
        if(torrents.paused[position])
        {
            switch(state)
            {
                case downloading: statusText = activity.getString(R.string.status_downloading); break;
                case seeding: statusText = activity.getString(R.string.status_seeding); break;
                case checking_files: statusText = activity.getString(R.string.status_checking_files); break;
                case checking_resume_data: statusText = activity.getString(R.string.status_checking_resume_data); break;
                case downloading_metadata: statusText = activity.getString(R.string.status_downloading_metadata); break;
                // A finished torrent is labelled as seeding, in both the paused and running
                // branches.
                case finished: statusText = activity.getString(R.string.status_seeding); break;
                case unused_enum_for_backwards_compatibility: statusText = activity.getString(R.string.status_unused_enum_for_backwards_compatibility); break;
                // An unrecognised state appends the enum's name to the unknown-status text.
                default: statusText = activity.getString(R.string.status_unknown) + state; break;
            }
            if(torrents.queued[position])
                statusText += activity.getString(R.string.colon) + activity.getString(R.string.status_queued);
            else
                statusText += activity.getString(R.string.colon) + activity.getString(R.string.status_paused);
            progressDrawable = ContextCompat.getDrawable(activity, R.drawable.progressbar_paused);
        }
        else
        {
            // A running torrent picks its bar drawable and text from its state. Any state not
            // listed falls back to the paused bar.
            switch(state)
            {
                case downloading: 
                    progressDrawable = ContextCompat.getDrawable(activity, R.drawable.progressbar_downloading);
                    statusText = activity.getString(R.string.status_downloading); 
                    break;
                case seeding: 
                    progressDrawable = ContextCompat.getDrawable(activity, R.drawable.progressbar_seeding);
                    statusText = activity.getString(R.string.status_seeding); 
                    break;
                case checking_files: 
                    progressDrawable = ContextCompat.getDrawable(activity, R.drawable.progressbar_checking);
                    statusText = activity.getString(R.string.status_checking_files); 
                    break;
                case checking_resume_data: 
                    progressDrawable = ContextCompat.getDrawable(activity, R.drawable.progressbar_checking);
                    statusText = activity.getString(R.string.status_checking_resume_data); 
                    break;
                case downloading_metadata: 
                    progressDrawable = ContextCompat.getDrawable(activity, R.drawable.progressbar_preparing);
                    statusText = activity.getString(R.string.status_downloading_metadata); 
                    break;
                case finished: 
                    progressDrawable = ContextCompat.getDrawable(activity, R.drawable.progressbar_seeding);
                    statusText = activity.getString(R.string.status_seeding); 
                    break;
                default: 
                    progressDrawable = ContextCompat.getDrawable(activity, R.drawable.progressbar_paused);
                    statusText = activity.getString(R.string.status_unknown) + state; 
                    break;
            }
        }
        
        // progress is scaled to 1000000; a finished torrent shows its ratio instead of the ETA
        if(torrents.progress[position] != 1000000)
            etaText = activity.getString(R.string.new_line) + activity.getString(R.string.status_eta) + PTorrentApplication.formatEta(torrents.eta[position]);
        else
        {
            etaText = activity.getString(R.string.new_line);
            etaText += activity.getString(R.string.status_ratio) + activity.getString(R.string.colon_space);
            // The ratio is uploaded divided by downloaded, and 0 when nothing was downloaded. For
            // example, 300 uploaded over 200 downloaded shows 1.5.
            etaText += PTorrentApplication.formatNumber(torrents.totalDownloaded[position] == 0 ? 0 : (torrents.totalUploaded[position]/(double)torrents.totalDownloaded[position]), 4);
        }
        
        // Builds the detail text in a fixed order: size, connected/total peers, the ETA or ratio
        // line, then the upload and download rates per second.
        tDetail.setText( activity.getString(R.string.space)
                        + activity.getString(R.string.status_size) 
                        + activity.getString(R.string.colon_space)
                        + PTorrentApplication.formatSize(torrents.sizes[position], "") + activity.getString(R.string.space)
                        + activity.getString(R.string.status_peers) + activity.getString(R.string.colon_space)
                        + String.valueOf(torrents.connectedPeers[position]) + activity.getString(R.string.slash)
                        + String.valueOf(torrents.totalPeers[position])
                        + etaText 
                        + activity.getString(R.string.status_up)
                        + PTorrentApplication.formatSize(torrents.uploadRates[position], activity.getString(R.string.per_second))+ activity.getString(R.string.status_down)
                        + PTorrentApplication.formatSize(torrents.downloadRates[position], activity.getString(R.string.per_second)));
        if(progressDrawable != null)
        {
            // Copies the old drawable's bounds, so the new drawable draws in the same area before
            // the bar lays it out again.
            progressDrawable.setBounds(progressBar.getProgressDrawable().getBounds());
            progressBar.setProgressDrawable(progressDrawable);
            progressBar.setProgress(torrents.progress[position]);
            // Progress divided by 10000 gives a percentage. For example, 456789 becomes 45.6789%.
            tStatus.setText(statusText + activity.getString(R.string.space) 
                            + PTorrentApplication.formatNumber(torrents.progress[position]/10000., 5) + activity.getString(R.string.percentage));
        }
        return(row);
    }

    @Override
    public final void notifyDataSetChanged()
    {
        // Only forwards to BaseAdapter, which tells the attached ListView to rebind its rows.
        super.notifyDataSetChanged();
    }
}
