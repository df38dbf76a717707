/*
 * List adapter that renders navigation drawer rows from parallel title, subtitle and icon lists,
 * one row per title.
 */
package com.dravetor.ptorrent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravetor.ptorrent.pro.R;

import java.util.List;

public final class DrawerAdapter extends BaseAdapter {
	Context ctx;
	List<String> titles;
	List<String> subtitles;
	List<Integer> icons;
	LayoutInflater inflater;

	public DrawerAdapter(Context ctx, List<String> titles,
			List<String> subtitles, List<Integer> icons) {
		super();

		this.ctx = ctx;
		this.titles = titles;
		this.subtitles = subtitles;
		this.icons = icons;

		inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public final int getCount() {
		// The row count comes from titles alone, so icons, and subtitles when given, need at least
		// as many entries or getView throws at the missing position.
		return titles.size();
	}

	@Override
	public final Object getItem(int position) {
		return titles.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, and a new one is inflated only when the list has none to give.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.drawer_list_row, parent, false);
		}
		final TextView titleView = (TextView)convertView.findViewById(R.id.title);
		final ImageView image = (ImageView)convertView.findViewById(R.id.icon);

		final String title = titles.get(position);
				

		titleView.setText(title);

		// Subtitles are optional; with a null list the subtitle view keeps the text from its
		// layout.
		if (subtitles != null) {
			final TextView subtitle = (TextView)convertView.findViewById(R.id.subtitle);
			subtitle.setText(subtitles.get(position));
		}
		image.setImageResource(icons.get(position));

		return convertView;
	}
}
