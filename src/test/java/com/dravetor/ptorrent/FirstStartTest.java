/*
 * Walks the first-start sequence: the licence dialog, then, on accept, a changelog dialog, then
 * the om fragment. It checks that a second start shows no dialog, and that declining the licence
 * finishes the activity without storing acceptance.
 */
package com.dravetor.ptorrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Licence, changelog and network usage on the first start only. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    PTorrentApplication app = (PTorrentApplication) RuntimeEnvironment.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets dialogs requested during startup appear before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void acceptShowsChangelogThenNetworkUsageAndLaterStartsSkipThem() {
        MainActivity activity = start();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("eula_", false));
        assertTrue(app.eulaAccepted);

        Dialog changelog = ShadowDialog.getLatestDialog();
        assertTrue(changelog instanceof android.app.AlertDialog);
        // The changelog flag is keyed by the installed version code and is already set while its
        // dialog is showing.
        assertTrue(prefs.getBoolean("changelog_" + app.getPackageInfo().versionCode, false));
        ((android.app.AlertDialog) changelog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("om"));

        // A second start with both flags stored must add no dialog to the shown list.
        int shown = ShadowDialog.getShownDialogs().size();
        start();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void declineClosesTheApp() {
        MainActivity activity = start();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // eula_ stays unset after declining.
        assertTrue(!prefs.getBoolean("eula_", false));
    }
}
