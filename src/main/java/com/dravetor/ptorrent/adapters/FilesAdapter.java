/*
 * Drives a list of torrent file-tree rows. Each position in entries is a TreeNode drawn with a
 * depth-based indent, a checkbox, a name, a progress bar and a priority rating bar. Until torrent
 * is set the list has no rows, and the caller must fill entries and the torrent arrays
 * (filePriorities, fileProgress, filePaths, state) before it draws. Tapping a file name opens the
 * file through an ACTION_VIEW intent. Ticking the checkbox or changing the rating writes
 * filePriorities on a new thread under the application lock, then hands the array to
 * activity.setFilePriorities and refreshes.
 */
package com.dravetor.ptorrent.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dravetor.ptorrent.MainActivity;
import com.dravetor.ptorrent.PTorrentApplication;
import com.dravetor.ptorrent.TorrentFileTree;
import com.dravetor.ptorrent.TorrentFileTree.TreeNode;
import com.dravetor.ptorrent.TorrentFileTree.TreeSelection;
import com.dravetor.ptorrent.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FilesAdapter extends BaseAdapter   {
    private static LayoutInflater sharedInflater = null;

    /**
     * When null, getCount reports zero rows, so getView is not reached for this adapter.
     */
    public PTorrentApplication.TorrentData torrent;

    public TorrentFileTree 	torrentFileTree = new TorrentFileTree();
    /**
     * Flattened rows in display order; every handler looks up entries.get(position) for the
     * position captured when the row was bound.
     */
    public List<TreeNode> entries = new ArrayList<TreeNode>();
    public TreeSelection fileTree;

    MainActivity activity;
    LayoutInflater inflater;
    Drawable progressDrawable;
    PTorrentApplication app;

    /**
     * The context must be a MainActivity whose application is a PTorrentApplication, or the casts
     * throw ClassCastException.
     */
    public FilesAdapter (Context context) {
        super();
        activity =  (MainActivity) context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        app = (PTorrentApplication) activity.getApplication();
    }


    @Override
    public int getCount() {
        return (torrent != null) ? entries.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Rows expose no item object; the listeners read entries and torrent directly.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        if (convertView == null)
            vi = inflater.inflate(R.layout.tab_files_row, parent, false);

        ProgressBar progress = (ProgressBar) vi.findViewById(R.id.data_file_progressbar);
        TextView fileName = (TextView) vi.findViewById(R.id.file_name);
        final CheckBox chk_file = (CheckBox) vi.findViewById(R.id.chk_file);
        fileName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Guards against entries being emptied between the bind and the click.
                if (entries.isEmpty()) return;

                TreeNode node = entries.get(position);
                if (node.isFile()) {
                    int index = node.getIndex();
                    // File indices of 2000 or more are ignored here, and the same cutoff is
                    // applied in every other handler and in the drawing below.
                    if (index < 2000) {
                        // The full path is savePath, then the slash string, then the file's
                        // relative path from filePaths.
                        String path = torrent.savePath + app.getString(R.string.slash) + torrent.filePaths[index];
                        File file = new File(path);
                        try {
                            Uri uri;
                            if (Build.VERSION.SDK_INT < 24) {
                                uri = Uri.fromFile(file);
                            } else {
                                uri = FileProvider.getUriForFile(activity,"com.dravetor.ptorrent.pro.provider", file);
                            }
                            String extension = PTorrentApplication.getFileExtension(Uri.fromFile(file).toString());
                            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(uri, mime);
                            // Lets the receiving app read the content URI without holding its own
                            // storage permission.
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            activity.startActivity(intent);
                        }catch (ActivityNotFoundException | IllegalArgumentException e) {
                            Toast.makeText(app, app.getString(R.string.unable_open_file), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        // A recycled row keeps its old progress, and only file rows with a drawable set it again
        // below.
        progress.setProgress(0);
        chk_file.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same guard as the name click, for a list emptied before the tap.
                if (entries.isEmpty()) return;

                final TreeNode node = entries.get(position);
                // Runs outside the UI thread, taking the application lock so that filePriorities is not
                // updated while other lock holders use it.
                Thread thread = new Thread() {
                    @Override
                    public void run(){
                        app.getLock().lock();
                        try {
                            // A file sets only its own slot. A folder gives the same 0 or 1 to
                            // every file that collectAll gathers beneath it.
                            if (node.isFile()) {
                                int index = node.getIndex();
                                if (index < 2000) {
                                    // The checkbox is read when the thread runs, not when the
                                    // click happened.
                                    torrent.filePriorities[index] = ((chk_file.isChecked()) ? 1 : 0);
                                }
                            }
                            else {
                                List<TreeNode> items = new ArrayList<TreeNode>();
                                node.collectAll(items);
                                for(TreeNode  entry : items) {
                                    if (entry.isFile()) {
                                        int index = entry.getIndex();
                                        if (index < 2000) {
                                            torrent.filePriorities[index] = (chk_file.isChecked() ? 1 : 0);
                                        }
                                    }
                                }
                            }
                            // Pushes the updated filePriorities along with name and fileCount, then refreshes the
                            // torrents and the file list.
                            activity.setFilePriorities(torrent.name,
                                    torrent.filePriorities, torrent.fileCount);
                            app.refreshTorrents();
                            activity.refreshFiles();
                        }
                        finally {
                            app.getLock().unlock();
                        }
                    }
                };thread.start();
            }
        });


        RatingBar ratingBar = (RatingBar) vi.findViewById(R.id.ratingBarFilePriority);

        // The listener is attached before setRating runs below, so a bind that changes the shown
        // rating fires it with fromUser false.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(final RatingBar ratingBar, final float rating, final boolean fromUser) {
                if (entries.isEmpty()) return;
                final TreeNode node = entries.get(position);
                Thread thread = new Thread() {
                    @Override
                    public void run(){
                        app.getLock().lock();
                        try {
                            int index = node.getIndex();
                            // A return inside try still runs the finally block, so the lock is
                            // always released.
                            if (index == -1 || index >= 2000) return;
                            // The bar's float rating is truncated to an int and stored in filePriorities.
                            torrent.filePriorities[index] = (int)rating;
                            // Changes made in code, such as setRating in getView, update filePriorities but
                            // are not pushed to activity.setFilePriorities.
                            if (fromUser) {
                                activity.setFilePriorities(torrent.name, torrent.filePriorities, torrent.fileCount);
                                app.refreshTorrents();
                            }
                        }
                        finally {
                            app.getLock().unlock();
                        }
                    }
                };thread.start();
            }
        });

        // The same node the listeners look up, read here for drawing.
        TreeNode node  = entries.get(position);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) chk_file.getLayoutParams();
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The left margin is depth times a per-density step in pixels. For example, depth 2 on a
        // screen at or below DENSITY_HIGH (240 dpi) gives 2 * 28 = 56 pixels.
        if (metrics.densityDpi <= DisplayMetrics.DENSITY_LOW) { //ldpi
            params.setMargins(node.depth * 13, 0, 0, 0);
        }
        else if (metrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) { //mdpi
            params.setMargins(node.depth * 18, 0, 0, 0);
        }
        else if (metrics.densityDpi <= DisplayMetrics.DENSITY_HIGH) { //hdpi
            params.setMargins(node.depth * 28, 0, 0, 0);
        }
        else if (metrics.densityDpi <= DisplayMetrics.DENSITY_XHIGH) { //xhdpi
            params.setMargins(node.depth * 38, 0, 0, 0);
        }
        else {
            params.setMargins(node.depth * 58, 0, 0, 0);
        }
        chk_file.setLayoutParams(params);

        // Files are drawn from the torrent arrays by index; folders are drawn from the node
        // itself.
        if (node.isFile()) {
            int index = node.getIndex();
            // For an index of 2000 or more none of the row's views are set in this bind.
            if (index < 2000) {
                fileName.setText(node.toString());

                chk_file.setEnabled(true);
                // Any nonzero filePriorities value shows the file as checked.
                chk_file.setChecked(torrent.filePriorities[index] != 0);

                // A fileProgress value of 1000 is drawn as complete: a seeding bar, a locked checkbox and a
                // hidden priority bar.
                if (torrent.fileProgress[index] != 1000) {
                    // With a nonzero priority the bar colour follows the torrent state. A zero
                    // priority uses the transparent drawable, so an unselected file shows no fill.
                    if (torrent.filePriorities[index] != 0) {

                        // state is an ordinal into TorrentState.values(); a value outside that
                        // range throws ArrayIndexOutOfBoundsException.
                        switch (PTorrentApplication.TorrentState.values()[torrent.state]) {
                            case downloading:
                                progressDrawable = ContextCompat.getDrawable(activity, R.drawable.progressbar_downloading);
                                break;
                            case seeding:
                                progressDrawable = ContextCompat.getDrawable(activity, R.drawable.progressbar_seeding);
                                break;
                            case checking_files:
                                progressDrawable = ContextCompat.getDrawable(activity, R.drawable.progressbar_checking);
                                break;
                            default: progressDrawable = ContextCompat.getDrawable(activity, R.drawable.progressbar_paused);
                        }
                    } else {
                        progressDrawable = ContextCompat.getDrawable(activity, R.drawable.progressbar_transparent);
                    }

                    // The priority is shown as the star count, and the bar is made visible again
                    // in case a recycled view had hidden it.
                    ratingBar.setRating(torrent.filePriorities[index]);
                    ratingBar.setVisibility(View.VISIBLE);

                } else {
                    progressDrawable = ContextCompat.getDrawable(activity, R.drawable.progressbar_seeding);
                    chk_file.setEnabled(false);
                    ratingBar.setVisibility(View.GONE);
                }

                // getDrawable can return null, in which case the bar keeps the drawable and
                // visibility left by the previous bind.
                if (progressDrawable != null) {
                    // The new drawable has no bounds of its own, so it copies the current one's to
                    // draw at the same size before the next layout.
                    progressDrawable.setBounds(progress.getProgressDrawable().getBounds());
                    progress.setProgressDrawable(progressDrawable);
                    progress.setVisibility(View.VISIBLE);
                    // fileProgress is multiplied by 1000 to fit the bar's scale.
                    progress.setProgress(torrent.fileProgress[index] * 1000);
                }
                // Clears the folder colour that a recycled folder row may carry.
                vi.setBackgroundColor(vi.getResources().getColor(R.color.transparent));
            }
        } else {
            // Folder rows are re-enabled because a recycled completed-file row may have disabled
            // the checkbox.
            chk_file.setEnabled(true);
            // Folders take their checkbox state from the node, not from filePriorities.
            chk_file.setChecked(node.selected);
            // A trailing slash string marks the row as a folder.
            fileName.setText(node.toString() + app.getString(R.string.slash));

            ratingBar.setVisibility(View.GONE);
            // Folders show neither progress nor priority.
            progress.setVisibility(View.GONE);
            vi.setBackgroundColor(vi.getResources().getColor(R.color.progressBarFolderYellow));
        }

        return vi;
    }


}
