/*
 * Starts MainActivity with the first-start prompts already dismissed. Once the app reports ready,
 * it checks that the torrent list is empty and its empty-state text shows.
 */
package com.dravetor.ptorrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;

import com.dravetor.ptorrent.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsToTheEmptyTorrentList() throws Exception {
        PTorrentApplication app = (PTorrentApplication) RuntimeEnvironment.getApplication();
        // These are the flags FirstStartTest sees set after the licence and changelog are
        // accepted, so no dialog opens here.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("eula_", true).putBoolean("changelog_176", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Launch.run gives the app 1500 ms of looper time and starts any services it asked for.
        Launch.run(app, 1500);
        assertTrue(app.ready);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noTorrentText).getVisibility());
        assertEquals(0, ((android.widget.ListView) activity.findViewById(R.id.list)).getCount());
    }
}
