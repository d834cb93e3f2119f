package com.norvovik.sage;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

/**
 * Foreground service that keeps the app alive while a call runs, holding a
 * partial wake lock and a Wi-Fi lock.
 *
 * A refused foreground start never crashes: the service stops itself,
 * {@link #running} stays false and the waiting {@link SageCallPlugin} is told
 * that the call did not start.
 *
 * The ongoing notification uses a low-importance, silent channel, shows a
 * chronometer and reopens the app when tapped.
 */
public class SageCallService extends Service {
    /**
     * Android keeps a channel's importance once it is created, so changing IMPORTANCE_LOW below
     * needs a new channel ID.
     */
    static final String CHANNEL_ID = "sage_call";

    /**
     * Used for startForeground; must stay non-zero.
     */
    private static final int NOTIFICATION_ID = 4101;

    private static final String TAG = "SageCallService";

    /** Partial wake lock held while the call runs. */
    private PowerManager.WakeLock wakeLock;

    /** Keeps Wi-Fi awake while the call runs. */
    private WifiManager.WifiLock wifiLock;

    /** True while the service runs in the foreground; read by the plugin. */
    static volatile boolean running = false;

    /**
     * Receives once whether the service reached the foreground: true when
     * it did, false when onStartCommand could not start it in the foreground.
     * The listener is cleared after it has been told.
     */
    interface StartListener {
        void onStartOutcome(boolean started);
    }

    /**
     * Read and written only under the class lock.
     */
    private static StartListener startListener = null;

    static synchronized void listenForStart(StartListener listener) {
        startListener = listener;
    }

    /** Hands the outcome to the listener, if any, and clears it. */
    private static void reportStart(boolean started) {
        StartListener listener;
        // Taken and cleared under the lock, then called outside it, so each listener is told at
        // most once and a second onStartCommand reports to nobody.
        synchronized (SageCallService.class) {
            listener = startListener;
            startListener = null;
        }
        if (listener != null) listener.onStartOutcome(started);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = buildNotification();
        try {
            // A refused foreground start, such as one the system forbids from the background,
            // surfaces here as a RuntimeException.
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0
            );
        } catch (RuntimeException e) {
            // The system refused the foreground start: stop and report the
            // failure instead of crashing.
            Log.w(TAG, "foreground start refused: " + e.getClass().getSimpleName());
            running = false;
            stopSelf();
            reportStart(false);
            // Not sticky: after the process is killed the service is not restarted without a new
            // start order.
            return Service.START_NOT_STICKY;
        }
        // Locks are taken only after the foreground start succeeds, so a refused start holds none.
        holdLocks();
        running = true;
        // running is set before reporting, so a status query made from the answer already sees it.
        reportStart(true);
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** The call ends when the task is swiped away. */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Does nothing for locks never taken, as after a refused foreground start.
        releaseLocks();
        running = false;
        super.onDestroy();
    }

    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8; creating an existing channel again only updates its
        // name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.sage_call_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription(getString(R.string.sage_call_channel_description));
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }

        // Tapping the notification brings back the existing activity.
        Intent openApp = new Intent(this, MainActivity.class)
            .setAction(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required from Android 12; with request code 0 and FLAG_UPDATE_CURRENT
        // the same PendingIntent is reused on every start.
        PendingIntent content =
            PendingIntent.getActivity(this, 0, openApp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The priority set here applies before Android 8, where channel importance does not exist.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_sage)
            .setContentTitle(getString(R.string.sage_call_title))
            .setContentText(getString(R.string.sage_call_text))
            .setContentIntent(content)
            .setOngoing(true)
            .setSilent(true)
            .setShowWhen(true)
            .setUsesChronometer(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            // Show the notification right away instead of letting the system delay it.
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build();
    }

    /**
     * Takes a partial wake lock (keeps the CPU running) and a Wi-Fi lock
     * (keeps the Wi-Fi radio awake), each only once.
     */
    @SuppressWarnings("deprecation")
    private void holdLocks() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "norvovik:sage-call");
                // Not reference counted, so one release frees the lock however often it was
                // acquired.
                wakeLock.setReferenceCounted(false);
                // No timeout: the lock is released when the service is destroyed.
                wakeLock.acquire();
            }
        }
        // WifiManager is taken from the application context, which does not tie it to the
        // service's lifetime.
        if (wifiLock == null) {
            // Low-latency mode on Android 10+, high-performance mode before.
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                wifiLock = wm.createWifiLock(
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                        : WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                    "norvovik:sage-call"
                );
                wifiLock.setReferenceCounted(false);
                wifiLock.acquire();
            }
        }
    }

    private void releaseLocks() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) wakeLock.release();
            wakeLock = null;
        }
        if (wifiLock != null) {
            if (wifiLock.isHeld()) wifiLock.release();
            wifiLock = null;
        }
    }
}
