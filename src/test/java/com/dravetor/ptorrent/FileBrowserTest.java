/*
 * Opens FileBrowserActivity on a small fixed tree under the cache folder and reads the list as the
 * strings its adapter holds: .. first, then folders with a trailing slash, then files. The intent
 * action picks the mode, and the extra ai carries the start path in and the chosen path back out.
 */
package com.dravetor.ptorrent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.*;

import com.dravetor.ptorrent.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.*;

/** Browse, pick a folder ("qa") or a file ("ap"), make a new folder. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

    File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "root");

    FileBrowserActivity open(String action) throws Exception {
        new File(root, "b/inner").mkdirs();
        new File(root, "a").mkdirs();
        new File(root, "b/file.txt").createNewFile();
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), FileBrowserActivity.class)
                .putExtra("ai", root.getPath());
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
        // Idling lets the list fill before rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        return browser;
    }

    static List<Object> rows(Activity a) {
        ListView list = a.findViewById(R.id.folder_list);
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) rows.add(list.getItemAtPosition(i));
        return rows;
    }

    static void tap(Activity a, String row) {
        ListView list = a.findViewById(R.id.folder_list);
        // indexOf matches the whole row text, so a folder must be named with its slash, as in b/.
        int i = rows(a).indexOf(row);
        assertTrue(row, i >= 0);
        list.performItemClick(null, i, i);
    }

    @Test
    public void picksFolder() throws Exception {
        FileBrowserActivity b = open("qa");
        assertEquals("[.., a/, b/]", rows(b).toString());
        tap(b, "b/");
        // In folder mode file.txt is not listed; picksFile shows that it appears when picking
        // files.
        assertEquals("[.., inner/]", rows(b).toString());
        assertEquals(new File(root, "b").getPath(), ((TextView) b.findViewById(R.id.current_path)).getText().toString());
        tap(b, "..");
        tap(b, "a/");
        b.findViewById(R.id.btn_select).performClick();
        // Select returns RESULT_OK with the current folder in ai and finishes the browser.
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        assertEquals(new File(root, "a").getPath(), shadowOf(b).getResultIntent().getStringExtra("ai"));
        assertTrue(b.isFinishing());
    }

    @Test
    public void picksFile() throws Exception {
        FileBrowserActivity b = open("ap");
        tap(b, "b/");
        assertEquals("[.., inner/, file.txt]", rows(b).toString());
        // In file mode, tapping a file sets the result at once, with no select button press.
        tap(b, "file.txt");
        assertEquals(new File(root, "b/file.txt").getPath(), shadowOf(b).getResultIntent().getStringExtra("ai"));
    }

    @Test
    public void newFolderRefusesEmptyNameAndListsCreatedOne() throws Exception {
        FileBrowserActivity b = open("qa");
        // The empty name comes first, so the later success toast is the latest one.
        for (String name : new String[] {"", "c"}) {
            b.findViewById(R.id.btn_new_folder).performClick();
            // The new-folder dialog is shown through a fragment transaction, so it exists only
            // after idling.
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment d = (DialogFragment) b.getSupportFragmentManager().findFragmentByTag("st");
            ((TextView) d.getView().findViewById(R.id.edTxtFolderName)).setText(name);
            d.getView().findViewById(R.id.dialogButtonFolderOK).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[.., a/, b/, c/]", rows(b).toString());
        assertEquals(b.getString(R.string.dir_created, root.getPath() + "/c"), ShadowToast.getTextOfLatestToast());
        // The failed attempt names the folder path with nothing after the slash.
        assertTrue(ShadowToast.showedToast(b.getString(R.string.error_creating_directory, root.getPath() + "/")));
    }
}
