package com.dravetor.ptorrent;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.dravetor.ptorrent.pro.R;

import java.io.IOException;

/**
 * Runs the torrent session in the foreground and adds the torrents and magnet links it is started
 * with: action "kg" adds a .torrent file, "ib" a magnet link.
 */
public class MyService extends Service {

    PTorrentApplication app;

    /**
     * Applies the network usage setting again whenever the connection changes.
     */
    final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            app.setNetworkUsage(app.networkUsage);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        app = (PTorrentApplication) getApplication();
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_ptorrent)
                .setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.notification_running))
                .setContentIntent(open).build();
        // The notification goes up first. The receiver is registered only after the session start,
        // because its callback changes the engine's network setting.
        startForeground(1, notification);
        try {
            app.startSession();
        } catch (IOException e) {
            PTorrentApplication.logException(e);
        }
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, and nothing is added then.
        if (intent == null || intent.getAction() == null)
            return START_STICKY;
        // Adding may download a .torrent over the network, so it runs off the main thread. Holding
        // the application lock keeps it from overlapping session start and stop.
        new Thread() {
            @Override
            public void run() {
                app.getLock().lock();
                try {
                    if ("kg".equals(intent.getAction()))
                        app.addTorrent(intent.getStringExtra("ba"), intent.getBooleanExtra("mi", false), intent.getStringExtra("na"),
                                intent.getIntExtra("lo", 3), intent.getIntExtra("do", 0), intent.getIntArrayExtra("ee"));
                    else if ("ib".equals(intent.getAction()))
                        app.addMagnetToDir(intent.getStringExtra("ii"), intent.getBooleanExtra("qd", false),
                                intent.getBooleanExtra("ie", false), intent.getStringExtra("nd"));
                } finally {
                    app.getLock().unlock();
                }
            }
        }.start();
        // Sticky, so the system restarts the service with a null intent after killing it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregistered before the session stops, so no connectivity change reaches a stopped
        // engine.
        unregisterReceiver(connectivityReceiver);
        app.stopSession();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
