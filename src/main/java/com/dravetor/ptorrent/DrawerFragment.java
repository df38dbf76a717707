/*
 * Navigation drawer fragment that lists the host MainActivity's drawer titles and icons and
 * forwards taps to the host. onAttach runs first and captures the activity, the application and
 * the DrawerItemListener that the click handler from onCreateView calls; onDetach drops that
 * listener again.
 */
package com.dravetor.ptorrent;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dravetor.ptorrent.pro.R;

import java.util.List;

public final class DrawerFragment extends Fragment {

	public interface DrawerItemListener {
		void onItemSelected(int index);

	}

	static List<String> titles;
	static List<String> subtitles;
	static List<Integer> icons;

	/**
	 * Replaces the class-wide lists shared by every instance, and always clears subtitles.
	 */
	public static void setItems(List<String> titles, List<Integer> icons) {
		DrawerFragment.titles = titles;
		DrawerFragment.subtitles = null;
		DrawerFragment.icons = icons;
	}

	MainActivity mainActivity;
	PTorrentApplication app;
	ListView listView;

	MainDrawerAdapter adapter;

	/**
	 * Row highlighted when the adapter is first built in onCreateView.
	 */
	int selectedIndex;
	DrawerItemListener listener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mainActivity = (MainActivity) activity;
		app = (PTorrentApplication) mainActivity.getApplication();

		try {
			// A host that does not implement DrawerItemListener only has the cast failure logged,
			// which leaves listener null.
			listener = (DrawerItemListener) activity;
		} catch (final ClassCastException e) {
			PTorrentApplication.logException(e);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.drawer_fragment, container,
				false);

		listView = (ListView) rootView.findViewById(R.id.listview_drawer_fragment);
		adapter = new MainDrawerAdapter(getActivity(), mainActivity.drawerTitles,
				mainActivity.drawerIcons, selectedIndex);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The highlight moves to the tapped row and the list redraws before the host is
				// told which index was chosen.
				adapter.selectedPosition = position;
				adapter.notifyDataSetChanged();

				listener.onItemSelected(position);
			}
		});
		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

}
