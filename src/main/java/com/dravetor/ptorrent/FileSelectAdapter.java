/*
 * Shows each node of a torrent's file tree as a list row with an icon, a name, a size and a
 * checkbox. Ticking a box changes the selection of that node's subtree and its ancestors through
 * TorrentFileTree. After that change, the shared toggle button is relabelled: it offers "none"
 * when every entry under the tree's current directory is selected, and "all" otherwise.
 */
package com.dravetor.ptorrent;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravetor.ptorrent.pro.R;

import java.util.List;

/**
 * The rows come from the node list handed to ArrayAdapter. The tree selection is read only to
 * decide the toggle button's label after a click.
 */
public final class FileSelectAdapter extends ArrayAdapter<TorrentFileTree.TreeNode> 
{
    Context context;
    LayoutInflater inflater;
    /**
     * When false, files at or above the size threshold in getView get the normal secondary colour
     * instead of red.
     */
    boolean highlightUnknown = true;
    Button toggleButton = null;
    TorrentFileTree.TreeSelection tree = null;

    public FileSelectAdapter(Context context, Button toggleButton, List<TorrentFileTree.TreeNode> objects, TorrentFileTree.TreeSelection currentTree, boolean changeColorOnUnknown)
    {
        super(context, R.layout.select_files_dialog_row, objects);
        this.context = context;
        this.toggleButton = toggleButton;
        tree = currentTree;
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        highlightUnknown = changeColorOnUnknown;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent)
    {
        // Reuses a recycled row when there is one, so every view property set below must be set on
        // each branch or the previous item's value will show.
        View row = view;
        if(row == null)
            row = inflater.inflate(R.layout.select_files_dialog_row, parent, false);
        final TorrentFileTree.TreeNode node = getItem(position);
        ImageView icon = (ImageView) row.findViewById(R.id.file_icon);
        TextView title = (TextView) row.findViewById(R.id.item_name);
        TextView subText = (TextView) row.findViewById(R.id.item_size);
        final CheckBox check = (CheckBox) row.findViewById(R.id.file_chk);
        title.setText(node.toString());
        // isFile is true for any node with no subdirectories and no files, so only leaves get the
        // file icon and a size.
        if(node.isFile())
        {
            icon.setImageResource(R.drawable.file);
            subText.setText(PTorrentApplication.formatSize(node.getSize(), ""));
            // 4294967295 is the largest unsigned 32-bit value. Sizes at or above it are coloured
            // red only when highlightUnknown is set.
            if(node.getSize() >= 4294967295L)
            {
                if(highlightUnknown)
                {
                    title.setTextColor(Color.RED);
                    subText.setTextColor(Color.RED);
                }
                else
                {
                    title.setTextColor(context.getResources().getColor(R.color.secondary_text));
                    subText.setTextColor(context.getResources().getColor(R.color.secondary_text));
                }
            }
            else
            {
                title.setTextColor(context.getResources().getColor(R.color.secondary_text));
                subText.setTextColor(context.getResources().getColor(R.color.secondary_text));
            }
        }
        else
        {
            icon.setImageResource(R.drawable.folder_open);
            // A recycled row keeps the colors and size text of the file it showed before.
            title.setTextColor(context.getResources().getColor(R.color.primary_text));
            subText.setText("");
        }
        // Resets the checkbox from the node on every bind, because a recycled CheckBox still holds
        // the state of the row it showed before.
        check.setChecked(node.selected);
        // A new listener is attached on each bind so that the captured node and check always
        // belong to this position rather than to an earlier one.
        check.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                // isChecked already reflects the click here, so the new state is pushed into the
                // whole subtree. Parents are then selected or cleared to match.
                node.updateSelection(check.isChecked());
                // allSelected inspects only the children of the tree's current directory, so the
                // button label describes the directory being shown.
                if(tree.allSelected())
                    toggleButton.setText(getContext().getString(R.string.btn_none));
                else
                    toggleButton.setText(getContext().getString(R.string.btn_all));
            }
        });
        return(row);
    }
}
