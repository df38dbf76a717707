/*
 * Backs the main navigation drawer's list with parallel lists of titles and icon resource ids,
 * which are read by position. The row at selectedPosition is drawn with a grey background and the
 * primary colour for its icon tint and text. Every other row gets a transparent background and
 * neutral tints.
 */
package com.dravetor.ptorrent;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravetor.ptorrent.pro.R;

import java.util.List;

public final class MainDrawerAdapter extends BaseAdapter
{
    /**
     * Used for ContextCompat colour lookups of the icon tints.
     */
    Context context;
    /**
     * Determines getCount. The icons list must have at least as many entries, or icons.get fails
     * for the extra positions.
     */
    List<String> titles;
    /**
     * Left null by the constructor. While it is null, the subtitle view of each row is never
     * touched.
     */
    List<String> subtitles;
    List<Integer> icons;
    LayoutInflater inflater;
    /**
     * Fixed when the adapter is built. Moving the highlight to another row requires a new adapter
     * or direct assignment to this field.
     */
    int selectedPosition;
    
    public MainDrawerAdapter(Context activityContext, List<String> titles, List<Integer> icons, int selectedPosition)
    {
        context = activityContext;
        this.titles = titles;
        this.subtitles = null;
        this.icons = icons;
        this.selectedPosition = selectedPosition;
        inflater = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override public final int getCount() { return titles.size(); }
    @Override public final Object getItem(int itemPosition) { return titles.get(itemPosition); }
    /**
     * The position doubles as the id, because the rows have no other stable key.
     */
    @Override public final long getItemId(int itemPosition) { return itemPosition; }
    
    @Override
    public final View getView(int itemPosition, View view, ViewGroup parent)
    {
        View returnRow = view;
        if(returnRow == null)
            returnRow = inflater.inflate(R.layout.main_drawer_list_row, parent, false);
        TextView title = (TextView) returnRow.findViewById(R.id.title);
        ImageView image = (ImageView) returnRow.findViewById(R.id.icon);
        
        // Both branches set the background, the tint and the text colour, so a recycled row never
        // keeps the highlight of the row it showed before.
        if(itemPosition == selectedPosition)
        {
            returnRow.setBackgroundColor(returnRow.getResources().getColor(R.color.highlight_background_grey));
            image.setColorFilter(ContextCompat.getColor(context, R.color.primary));
            title.setTextColor(returnRow.getResources().getColor(R.color.primary));
        }
        else
        {
            returnRow.setBackgroundColor(Color.TRANSPARENT);
            image.setColorFilter(ContextCompat.getColor(context, R.color.icon_tint));
            title.setTextColor(returnRow.getResources().getColor(R.color.primary_text));
        }
        title.setText(titles.get(itemPosition));
        if(subtitles != null)
        {
            TextView subTitle = (TextView) returnRow.findViewById(R.id.subtitle);
            subTitle.setText(subtitles.get(itemPosition));
        }
        image.setImageResource(icons.get(itemPosition));
        return(returnRow);
    }
}
