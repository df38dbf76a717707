/*
 * Hosts the main torrent list: a ListView backed by TorrentListAdapter, plus a message shown when
 * there are no torrents. Android calls onAttach, then onCreate, then onCreateView. onAttach stores
 * the activity and its TorrentSelectListener. onCreate reads the application from that activity
 * and builds the adapter. onCreateView wires the list to the adapter and sends row clicks to the
 * listener. The activity then pushes data through showTorrents. onPause empties the list until the
 * next push.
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
import android.widget.TextView;

import com.dravetor.ptorrent.pro.R;

import java.lang.reflect.Field;

public final class TorrentListFragment extends Fragment 
{
    public interface TorrentSelectListener
    {
        void onTorrentSelected(int position);
    }
    
    MainActivity activity = null;
    PTorrentApplication app = null;
    /**
     * Null when the activity does not implement the interface. A row click then fails in
     * onItemClick.
     */
    TorrentSelectListener listener = null;
    TorrentListAdapter adapter = null;
    ListView listView = null;
    TextView emptyText = null;
    
    public final void refresh()
    {
        if(adapter != null)
        {
            // The shared selection is refreshed only while a status list is shown. After onPause
            // there is no list to refresh against.
            if(adapter.torrents != null)
                adapter.app.torrentSelection.refresh();
            adapter.notifyDataSetChanged();
        }
    }
    
    public final void showTorrents(PTorrentApplication.TorrentStatusList newTorrents)
    {
        if(adapter != null)
        {
            // The adapter reads the new list on its next bind. Afterwards the application's front
            // and back status lists are exchanged.
            adapter.torrents = newTorrents;
            adapter.notifyDataSetChanged();
            // swap the status buffers
            PTorrentApplication.TorrentStatusList swap = app.frontStatus;
            app.frontStatus = app.backStatus;
            app.backStatus = swap;
        }
        // The empty message depends on the ALL category count, found one slot below the constant's
        // value. It is updated even when no adapter exists yet.
        if(newTorrents.categoryCounts[PTorrentApplication.TorrentCategory.ALL - 1] == 0)
            emptyText.setVisibility(View.VISIBLE);
        else
            emptyText.setVisibility(View.GONE);
    }
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View view = inflater.inflate(R.layout.torrent_main_fragment, container, false);
        emptyText = (TextView) view.findViewById(R.id.noTorrentText);
        listView = (ListView) view.findViewById(R.id.list);
        // The adapter was created in onCreate, which runs before onCreateView.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                listener.onTorrentSelected(position);
            }
        });
        return view;
    }
    
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        // Uses the activity stored by onAttach, which Android runs before onCreate, so it must
        // stay assigned there.
        app = (PTorrentApplication) activity.getApplication();
        super.onCreate(savedInstanceState);
        adapter = new TorrentListAdapter(getActivity());
    }
    
    @Override
    public final void onAttach(Activity newActivity)
    {
        super.onAttach(newActivity);
        activity = (MainActivity) newActivity;
        try
        {
            // the container activity is expected to implement the callback interface
            listener = (TorrentSelectListener) newActivity;
        }
        catch(ClassCastException e)
        {
            PTorrentApplication.logException(e);
        }
    }
    
    @Override
    public final void onPause()
    {
        super.onPause();
        if(adapter != null)
        {
            // Drops the status list so the list shows no rows until showTorrents supplies fresh
            // data.
            adapter.torrents = null;
            adapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public final void onDetach() 
    {
        super.onDetach();
        
        // reset the fragment's child fragment manager through reflection
        try 
        {
            // Looks up Fragment's private field, named by a string resource, and sets it to null
            // on this instance. Any failure to find or write it is rethrown as a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField(getString(R.string.childFrgMgr));
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null); 
        }
        catch (NoSuchFieldException e) { throw new RuntimeException(e); }
        catch (IllegalAccessException e) { throw new RuntimeException(e); }
    }
}
