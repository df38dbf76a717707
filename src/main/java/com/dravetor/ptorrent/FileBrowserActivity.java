package com.dravetor.ptorrent;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravetor.ptorrent.base.LocalizedActivity;
import com.dravetor.ptorrent.base.RetainedHandlerFragment;
import com.dravetor.ptorrent.pro.R;
import com.dravetor.ptorrent.utils.SpinnerStringAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lets the user pick a folder (action "qa") or a file or folder (action "ap"). The start path
 * comes in extra "ai" and the chosen path goes back in extra "ai" with RESULT_OK.
 */
public class FileBrowserActivity extends LocalizedActivity {

    static final String ACTION_PICK_ANY = "ap";
    static final String EXTRA_PATH = "ai";

    private boolean pickFiles;
    private String currentPath;
    private final List<String> roots = new ArrayList<String>();
    private final List<File> entries = new ArrayList<File>();
    private final List<String> rows = new ArrayList<String>();
    private ArrayAdapter<String> listAdapter;
    private Spinner storageSpinner;
    private TextView pathView;
    private TextView freeSpaceView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_browser_activity);

        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag("db") == null)
            fm.beginTransaction().add(new RetainedHandlerFragment(), "db").commitNow();

        pickFiles = ACTION_PICK_ANY.equals(getIntent().getAction());
        pathView = (TextView) findViewById(R.id.current_path);
        freeSpaceView = (TextView) findViewById(R.id.free_space);
        storageSpinner = (Spinner) findViewById(R.id.storage_spinner);

        // Storage roots: the default one first, then the others by key.
        List<String> labels = new ArrayList<String>();
        Map<String, StorageLocator.StorageEntry> locations =
                new TreeMap<String, StorageLocator.StorageEntry>(new StorageLocator(this).getStorageLocations());
        StorageLocator.StorageEntry primary = locations.remove("ao");
        List<StorageLocator.StorageEntry> ordered = new ArrayList<StorageLocator.StorageEntry>();
        if (primary != null)
            ordered.add(primary);
        ordered.addAll(locations.values());
        for (StorageLocator.StorageEntry entry : ordered) {
            String path = entry.path.getAbsolutePath();
            if (roots.contains(path))
                continue;
            roots.add(path);
            labels.add(entry.label + " (" + path + ")");
        }
        if (roots.isEmpty()) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            roots.add(path);
            labels.add(path);
        }
        storageSpinner.setAdapter(new SpinnerStringAdapter(this, labels));

        String start = savedInstanceState != null ? savedInstanceState.getString(EXTRA_PATH)
                : getIntent().getStringExtra(EXTRA_PATH);
        if (start == null || !new File(start).isDirectory())
            start = roots.get(0);

        ListView listView = (ListView) findViewById(R.id.folder_list);
        listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File f = entries.get(position);
                if (f.isDirectory())
                    showDirectory(f.getAbsolutePath());
                else if (pickFiles)
                    finishWith(f.getAbsolutePath());
            }
        });

        showDirectory(start);
        storageSpinner.setSelection(rootIndex(currentPath), false);
        storageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The initial selection also arrives here; only a different root moves the list.
                if (position != rootIndex(currentPath))
                    showDirectory(roots.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        findViewById(R.id.btn_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(currentPath);
            }
        });
        findViewById(R.id.btn_browser_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.btn_new_folder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RetainedHandlerFragment handlerFragment = (RetainedHandlerFragment) getSupportFragmentManager().findFragmentByTag("db");
                if (handlerFragment != null)
                    handlerFragment.dialogHandler.sendMessage(handlerFragment.dialogHandler.obtainMessage(11, currentPath));
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_PATH, currentPath);
    }

    /** Lists the directory again, e.g. after NewFolderDialog created a folder in it. */
    public void refreshDirectory(String path) {
        if (path != null && new File(path).isDirectory())
            showDirectory(path);
        else if (currentPath != null)
            showDirectory(currentPath);
    }

    /** Usable bytes on the file system holding the path; 0 when unknown. */
    public static long freeSpace(String path) {
        return new File(path).getUsableSpace();
    }

    private void finishWith(String path) {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATH, path));
        finish();
    }

    private void showDirectory(String path) {
        File dir = new File(path);
        currentPath = dir.getAbsolutePath();
        entries.clear();
        rows.clear();
        File parent = dir.getParentFile();
        if (parent != null) {
            entries.add(parent);
            rows.add("..");
        }
        File[] children = dir.listFiles();
        if (children != null) {
            Comparator<File> byName = new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    int c = a.getName().compareToIgnoreCase(b.getName());
                    return c != 0 ? c : a.getName().compareTo(b.getName());
                }
            };
            List<File> folders = new ArrayList<File>();
            List<File> files = new ArrayList<File>();
            for (File child : children) {
                if (child.isDirectory())
                    folders.add(child);
                else if (pickFiles)
                    files.add(child);
            }
            Collections.sort(folders, byName);
            Collections.sort(files, byName);
            for (File f : folders) {
                entries.add(f);
                rows.add(f.getName() + "/");
            }
            for (File f : files) {
                entries.add(f);
                rows.add(f.getName());
            }
        }
        listAdapter.notifyDataSetChanged();
        pathView.setText(currentPath);
        freeSpaceView.setText(getString(R.string.free_space)
                + PTorrentApplication.formatSize(freeSpace(currentPath), ""));
        if (storageSpinner.getAdapter() != null && storageSpinner.getSelectedItemPosition() != rootIndex(currentPath))
            storageSpinner.setSelection(rootIndex(currentPath), false);
    }

    /** Index of the longest storage root containing the path, 0 when none does. */
    private int rootIndex(String path) {
        int best = 0;
        int bestLength = -1;
        for (int i = 0; i < roots.size(); i++) {
            String root = roots.get(i);
            if ((path.equals(root) || path.startsWith(root.endsWith("/") ? root : root + "/"))
                    && root.length() > bestLength) {
                best = i;
                bestLength = root.length();
            }
        }
        return best;
    }
}
