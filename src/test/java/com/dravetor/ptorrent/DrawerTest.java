/*
 * Clicks the rows of MainActivity's drawer by position, then looks for the resulting content
 * fragment, the dialog fragment by its tag, or the started intent. Each test begins with the
 * licence and changelog flags set and force-English on, and the session is stopped afterwards.
 * Other tests cover the settings screen writing network usage to the application, the locale
 * switch, and the network-usage dialog pausing and resuming a torrent as the connection type
 * changes.
 */
package com.dravetor.ptorrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.dravetor.ptorrent.pro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The drawer's entries, its dialogs, settings, exit and the app's language. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    PTorrentApplication app = (PTorrentApplication) RuntimeEnvironment.getApplication();
    MainActivity activity;

    @Before
    public void start() {
        // Force-English starts on; forceEnglishSwitchesTheLanguage relies on this when it expects
        // en under a French configuration.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("eula_", true).putBoolean("changelog_176", true)
                .putBoolean(app.getString(R.string.pref_key_force_english_language), true).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        app.stopSession();
    }

    void select(int entry) {
        ListView drawer = (ListView) activity.findViewById(R.id.listview_drawer_fragment);
        drawer.performItemClick(drawer.getChildAt(entry), entry, entry);
        // 100 ms of looper time lets work posted by the click, such as a fragment transaction, run
        // before the caller looks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Fails with the tag as its message when no fragment holds it, so a missing dialog is reported
     * by name.
     */
    DialogFragment dialog(String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog;
    }

    @Test
    public void entriesOpenTheirScreensAndExitEndsThem() {
        select(1);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof RssFeedListFragment);
        select(0);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TorrentListFragment);
        // Drawer rows 2, 3 and 4 each open a dialog with these tags, in this order.
        String[] tags = {"kn", "ku", "ps"};
        for (int i = 0; i < tags.length; i++) {
            select(2 + i);
            dialog(tags[i]).dismiss();
        }
        select(5);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        select(6);
        dialog("om").dismiss();
        // Row 9 finishes MainActivity; rows 7 and 8 are covered by the mail test.
        select(9);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mailDialogsCarryTheTypedLanguageAndDeviceDetails() {
        select(7);
        ((TextView) dialog("ue").getView().findViewById(R.id.edTxtLanguage)).setText("Deutsch");
        dialog("ue").getView().findViewById(R.id.dialogButtonSendEmail).performClick();
        // The started activity is a chooser, so the mail intent is read from its EXTRA_INTENT
        // extra.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Deutsch"));
        assertEquals(app.getString(R.string.pt_email_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        select(8);
        // Ticking the problem box is expected to put the report-a-problem text at the start of the
        // subject and device details, screen resolution and model, in the body.
        dialog("fm").getView().findViewById(R.id.checkbox_report_problem).performClick();
        dialog("fm").getView().findViewById(R.id.dialogButtonComposeEmail).performClick();
        mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(app.getString(R.string.report_a_problem)));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(app.getString(R.string.screen_resolution)));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).toLowerCase().contains(android.os.Build.MODEL.toLowerCase()));
    }

    @Test
    public void settingsShowTheReadPreferencesAndApplyNetworkUsage() {
        org.robolectric.android.controller.ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        android.preference.PreferenceManager manager = settings.get().getPreferenceManager();
        for (int key : new int[] {R.string.pref_key_default_save_dir, R.string.pref_key_default_sequential_download, R.string.pref_key_force_english_language})
            assertNotNull(manager.findPreference(app.getString(key)));
        ((android.preference.ListPreference) manager.findPreference(app.getString(R.string.pref_key_networkUsage))).setValue("2");
        settings.pause();
        assertEquals(2, app.networkUsage);
    }

    @Test
    @Config(qualifiers = "fr")
    public void forceEnglishSwitchesTheLanguage() {
        assertEquals("en", activity.getResources().getConfiguration().locale.getLanguage());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_force_english_language), false).commit();
        // A new activity built after the flag is cleared keeps the fr configuration from the
        // test's qualifiers.
        MainActivity french = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("fr", french.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void networkUsagePausesTheSessionOnAConnectionItDoesNotAllow() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A mobile connection is active before the service starts and before the torrent is added.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Robolectric.buildService(MyService.class, shadowOf(app).getNextStartedService()).create();
        File data = new File(app.getCacheDir(), "shared.bin");
        Files.write(data.toPath(), new byte[40000]);
        File torrent = new File(app.getCacheDir(), "shared.torrent");
        // The data file and the .torrent both live in the cache folder; a result of 0 is required
        // before the torrent is added.
        assertEquals(0, app.createTorrent(data.getPath(), new String[0], 0, new String[0], 0, "", torrent.getPath()));
        app.addTorrent(torrent.getPath(), false, app.getCacheDir().getPath(), 3, 1, new int[] {1});

        select(6);
        // Choosing Wi-Fi only in the network-usage dialog while on mobile is expected to leave the
        // single torrent queued and paused.
        dialog("om").getView().findViewById(R.id.radio_wifi_only).performClick();
        Launch.run(app, 1500);
        assertTrue(app.frontStatus.queued[0] && app.frontStatus.paused[0]);

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity broadcast makes the app check the connection again, now Wi-Fi, and
        // resume the torrent.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Launch.run(app, 1500);
        assertFalse(app.frontStatus.queued[0] || app.frontStatus.paused[0]);
    }
}
