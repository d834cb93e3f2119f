/*
 * Drives the SageCall plugin through the real bridge and checks its answers as substrings of the
 * last script evaluated in the page. Robolectric does not run a service on its own: start only
 * records an intent, and runService() builds SageCallService from it and runs it through
 * onStartCommand. The plugin answers start only after that, or after a five-second wait. JUnit
 * makes a new instance for each test, so each test gets its own activity, bridge and application
 * state.
 */
package com.norvovik.sage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import java.time.Duration;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;

/** SageCall as the page calls it through the bridge that MainActivity builds. */
@RunWith(RobolectricTestRunner.class)
public class SageCallTest {
    private final ActivityController<MainActivity> controller = Host.start();
    private final Bridge bridge = controller.get().getBridge();
    private final Application app = controller.get().getApplication();
    private final WebView webView = bridge.getWebView();

    /**
     * The answer is null when the plugin has not resolved yet, as start does while it waits for
     * the service.
     */
    private String call(String method) {
        Host.send(bridge, "SageCall", method);
        return answer();
    }

    /**
     * RECORD_AUDIO is the one start requires. The other two are asked for when they are missing.
     */
    private void grantAll() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT);
    }

    private String answer() {
        return Host.answer(bridge);
    }

    /**
     * Reads the shadow WifiManager's count: 1 while a call runs, 0 once the service lets go of its
     * lock.
     */
    private int wifiLocks() {
        return shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount();
    }

    /** Runs the service that start() asked Android for, to the end of onStartCommand. */
    private ServiceController<SageCallService> runService() {
        // getNextStartedService consumes the intent, so the next call sees the next start request,
        // or null.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SageCallService.class.getName(), intent.getComponent().getClassName());
        // Flags 0, startId 1.
        return Robolectric.buildService(SageCallService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Like the started queue, the stopped queue is consumed one intent at a time.
     */
    private void assertServiceStopped() {
        assertEquals(SageCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * The complete happy path. The answer only carries running true and notification true after
     * the service has run.
     */
    private ServiceController<SageCallService> startCall() {
        grantAll();
        call("start");
        ServiceController<SageCallService> service = runService();
        assertTrue(answer().contains("\"data\":{\"running\":true,\"notification\":true}"));
        return service;
    }

    /**
     * The properties file registers ShadowHostWebView, so the extracted shadow is that type.
     */
    private Host.ShadowHostWebView webViewHost() {
        return Shadow.extract(webView);
    }

    @Test
    public void startRunsTheServiceInTheForegroundWithItsNotificationAndLocks() {
        SageCallService service = startCall().get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("sage_call").getImportance());
        assertEquals("sage_call", notification.getChannelId());
        assertEquals(R.drawable.ic_stat_sage, notification.getSmallIcon().getResId());
        assertEquals(app.getString(R.string.sage_call_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.getForegroundServiceType());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, wifiLocks());

        // Removing the task makes the service stop itself.
        service.onTaskRemoved(new Intent());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void startAsksNotificationsAndHeadsetsOnlyWhileTheyCanBeAsked() {
        // With only the microphone granted, start asks for the other two together.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        call("start");
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(Set.of(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT), Set.of(request.requestedPermissions));
        // Both are denied, so the call still goes ahead, but without a notification.
        controller.get().onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        // Running the main thread handles the permission result and records the service start that
        // runService() consumes.
        answer();
        runService();
        assertTrue(answer().contains("\"data\":{\"running\":true,\"notification\":false}"));

        // Refused once, they are not asked again and the call goes on.
        call("stop");
        call("start");
        // The same request object means start recorded no new permission request.
        assertSame(request, shadowOf(controller.get()).getLastRequestedPermission());
        runService();
    }

    @Test
    public void startRejectsWithoutMicrophoneAndForAPageLeftSinceTheOrder() {
        // With nothing granted, start rejects at once, before anything is queued.
        assertTrue(call("start").contains("\"code\":\"NO_MICROPHONE\""));

        grantAll();
        // The start is left pending. A page start that comes before the main thread runs rejects
        // it with PAGE_GONE, and no service start is ever recorded.
        Host.send(bridge, "SageCall", "start");
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://localhost:8080/next", null);
        assertTrue(answer().contains("\"code\":\"PAGE_GONE\""));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusedForegroundStartStopsTheServiceAndAnswersNotRunning() {
        grantAll();
        call("start");
        ServiceController<SageCallService> service =
            Robolectric.buildService(SageCallService.class, shadowOf(app).getNextStartedService()).create();
        // startForeground will now throw. The service then stops itself, clears its static running
        // flag, answers running false and holds no wifi lock.
        shadowOf(service.get()).setThrowInStartForeground(new IllegalStateException("not allowed"));
        service.startCommand(0, 1);

        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(SageCallService.running);
        assertTrue(answer().contains("\"data\":{\"running\":false,\"notification\":false}"));
        assertEquals(0, wifiLocks());
    }

    @Test
    public void startWithoutAnOutcomeAnswersAfterFiveSeconds() {
        grantAll();
        // The service is never run, so start stays unanswered: nothing at 4999 ms, and at the
        // 5000th ms the wait answers running true with notification true.
        assertNull(call("start"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertNull(answer());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(answer().contains("\"data\":{\"running\":true,\"notification\":true}"));
    }

    @Test
    public void stopEndsTheCallAndTheServiceReleasesItsLocks() {
        ServiceController<SageCallService> service = startCall();
        // The lock is kept so it can still be checked after destroy().
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();

        assertTrue(call("stop").contains("\"data\":{\"running\":false}"));
        assertServiceStopped();
        // stop only asks for the service to stop; destroy() runs onDestroy, which is where the
        // locks must be let go.
        service.destroy();
        assertFalse(wakeLock.isHeld());
        assertEquals(0, wifiLocks());

        // A start not yet carried out when stop comes does not start the call.
        Host.send(bridge, "SageCall", "start");
        call("stop");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void statusIsRunningOnlyWhileTheServiceIsInTheForeground() {
        // status follows the service: false before any start, true while it runs, and false again
        // once it is destroyed, with no stop call.
        assertTrue(call("status").contains("\"running\":false"));
        ServiceController<SageCallService> service = startCall();
        assertTrue(call("status").contains("\"running\":true"));
        service.destroy();
        assertTrue(call("status").contains("\"running\":false"));
    }

    @Test
    public void aNewPageLoadEndsTheCall() {
        startCall();
        // Any page start ends the call, even one that reloads the same page.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://localhost:8080/", null);
        assertServiceStopped();
        assertTrue(call("status").contains("\"running\":false"));
    }

    @Test
    public void aCallKeepsThePageAwakeUntilItEnds() {
        // A different policy is set first, so the test can see the call raise it to important and
        // not waived, and restore it afterwards.
        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
        startCall();
        assertEquals(WebView.RENDERER_PRIORITY_IMPORTANT, webViewHost().rendererPriority);
        assertFalse(webViewHost().waivedWhenNotVisible);
        // Timers paused just before a lifecycle pause or stop are found running after it, so a
        // call keeps the page's timers going while the activity is in the background.
        webView.pauseTimers();
        controller.pause();
        assertFalse(webViewHost().timersPaused);
        webView.pauseTimers();
        controller.stop();
        assertFalse(webViewHost().timersPaused);

        call("stop");
        assertServiceStopped();
        assertEquals(WebView.RENDERER_PRIORITY_BOUND, webViewHost().rendererPriority);
        assertTrue(webViewHost().waivedWhenNotVisible);

        // The plugin's destruction stops a running call.
        startCall();
        // Destroying the activity destroys the plugin, and that stops the service.
        controller.destroy();
        assertServiceStopped();
    }
}
