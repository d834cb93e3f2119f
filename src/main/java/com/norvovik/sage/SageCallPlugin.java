package com.norvovik.sage;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bridge between the web page and the foreground call service ({@link
 * SageCallService}).
 *
 * start() launches the service and answers once the service reports whether it
 * reached the foreground, or after a timeout. A call only starts for the page
 * that asked for it: every page load stops a running call and makes older
 * start orders fail with PAGE_GONE.
 *
 * While a call runs, the WebView renderer gets a raised priority and its JS
 * timers are kept running in the background; both are restored when the call
 * stops.
 */
@CapacitorPlugin(
    name = "SageCall",
    permissions = {
        @Permission(
            alias = SageCallPlugin.NOTIFICATIONS,
            strings = { "android.permission.POST_NOTIFICATIONS" }
        ),
        @Permission(
            alias = SageCallPlugin.HEADSETS,
            strings = { "android.permission.BLUETOOTH_CONNECT" }
        )
    }
)
public class SageCallPlugin extends Plugin {
    // These aliases must match the alias values in the @CapacitorPlugin annotation, because
    // permission state and requests look them up by name.
    static final String NOTIFICATIONS = "notifications";
    static final String HEADSETS = "headsets";

    /**
     * Key under which start() stores the page generation that asked for the
     * call. If another page has started loading by the time the call would
     * start, the order is rejected with PAGE_GONE.
     */
    private static final String PAGE_LOAD = "pageLoad";

    /**
     * Key under which start() stores how many times the call had been stopped. A stop since then,
     * during the permission prompt or before the posted start runs, ends the order unstarted.
     */
    private static final String STOPS = "stops";

    /**
     * How long start() waits for the service to report its outcome before
     * answering with the current state.
     */
    private static final long START_WAIT_MS = 5000;

    /** Whether a call has been started by this plugin and not stopped. */
    private volatile boolean active = false;

    /** Whether the page-load listener has been installed. */
    private boolean watchingPageLoads = false;

    /** Page generation counter, incremented on every onPageStarted. */
    private volatile int pageLoads = 0;

    /** Stop counter, incremented on every stopCall. */
    private volatile int stops = 0;

    /** Renderer priority policy in place before the call, restored when it ends. */
    private Integer savedRendererPriority = null;
    // Only meaningful while savedRendererPriority is non-null; the two are saved together.
    private boolean savedWaivedWhenNotVisible = true;

    @PluginMethod
    public void start(PluginCall call) {
        // Remember which page generation asked for the call, so that an order
        // from a page that has since been left does not start the call.
        getActivity().runOnUiThread(this::watchPageLoads);
        // Stored in the call data rather than a local, because the permission request hands the
        // saved call back to afterPermissionAnswer later, possibly after a page load.
        call.getData().put(PAGE_LOAD, pageLoads);
        call.getData().put(STOPS, stops);

        // No call without the microphone.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            call.reject("The microphone is not allowed yet.", "NO_MICROPHONE");
            return;
        }

        // Optional permissions are only asked while a prompt can still be
        // shown; their refusal does not prevent the call.
        List<String> aliases = new ArrayList<>();
        // Permissions already granted or refused for good give no prompt and are skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && mayAsk(NOTIFICATIONS)) {
            aliases.add(NOTIFICATIONS);
        }
        // BLUETOOTH_CONNECT (Android 12+) for Bluetooth headsets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mayAsk(HEADSETS)) {
            aliases.add(HEADSETS);
        }
        if (!aliases.isEmpty()) {
            // The callback name must match the @PermissionCallback method name.
            requestPermissionForAliases(aliases.toArray(new String[0]), call, "afterPermissionAnswer");
        } else {
            startCall(call);
        }
    }

    private boolean mayAsk(String alias) {
        PermissionState state = getPermissionState(alias);
        return state == PermissionState.PROMPT || state == PermissionState.PROMPT_WITH_RATIONALE;
    }

    /** Whatever the answer, the call goes on. */
    @PermissionCallback
    private void afterPermissionAnswer(PluginCall call) {
        if (call == null) return;
        startCall(call);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        stopCall();
        JSObject ret = new JSObject();
        ret.put("running", false);
        call.resolve(ret);
    }

    /** Reports whether a call is running, without side effects. */
    @PluginMethod
    public void status(PluginCall call) {
        JSObject ret = new JSObject();
        // active is set before the service reaches the foreground, so both flags must be true.
        ret.put("running", active && SageCallService.running);
        call.resolve(ret);
    }

    /**
     * Starts the service on the UI thread and answers the call once, either
     * with the outcome reported by the service or, after START_WAIT_MS, with
     * the current state.
     */
    private void startCall(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            Integer pageLoad = call.getData().getInteger(PAGE_LOAD);
            // A page load during the permission prompt, or before this post runs, bumps pageLoads,
            // so the stored generation no longer matches.
            if (pageLoad == null || pageLoad != pageLoads) {
                // The page that gave the order has been left.
                call.reject("The page that asked for the call has closed.", "PAGE_GONE");
                return;
            }
            if (call.getData().getInteger(STOPS) != stops) {
                // The call was stopped since the order, so it is not started.
                call.resolve(new JSObject().put("running", false).put("notification", false));
                return;
            }

            // The first of the service outcome and the timeout answers the call.
            AtomicBoolean answered = new AtomicBoolean(false);
            // Registered before the service is started so that an outcome reported right away is
            // not missed; getAndSet lets only the first of this and the timeout answer.
            SageCallService.listenForStart(running -> {
                if (answered.getAndSet(true)) return;
                getActivity().runOnUiThread(() -> answerStart(call, running));
            });

            // Set before starting, so a page load while the service comes up stops it through
            // stopCall.
            active = true;
            keepPageAwake(true);
            try {
                ContextCompat.startForegroundService(getContext(), new Intent(getContext(), SageCallService.class));
            } catch (RuntimeException e) {
                // The system refused to start the service.
                SageCallService.listenForStart(null);
                active = false;
                keepPageAwake(false);
                call.reject("The phone did not let the call run in the background.", "NOT_STARTED", e);
                return;
            }

            // If stopCall ran meanwhile, the listener is gone and this answers with active false,
            // so start resolves with running false after 5000 ms.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (answered.getAndSet(true)) return;
                answerStart(call, active);
            }, START_WAIT_MS);
        });
    }

    /**
     * Resolves start(); on a failed start it also clears the active state and
     * restores the renderer priority.
     */
    private void answerStart(PluginCall call, boolean running) {
        // Skipped when stopCall already cleared active, so the restore is not repeated.
        if (!running && active) {
            active = false;
            keepPageAwake(false);
        }
        JSObject ret = new JSObject();
        ret.put("running", running);
        ret.put("notification", running && notificationsAllowed());
        call.resolve(ret);
    }

    /**
     * Installs once a listener that counts page loads and stops the call
     * whenever a new page starts loading.
     */
    private void watchPageLoads() {
        // Only read and written on the UI thread, so the listener is installed at most once.
        if (watchingPageLoads) return;
        watchingPageLoads = true;
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView view) {
                pageLoads++;
                // Every new page load ends the call, reloads of the same page included.
                stopCall();
            }
        });
    }

    /**
     * Stops the call if one is active. Always drops a pending start listener,
     * so that a start still in flight no longer answers, and ends start orders
     * not yet carried out.
     */
    private void stopCall() {
        SageCallService.listenForStart(null);
        stops++;
        if (!active) return;
        active = false;
        // Stopping the service releases its locks and sets SageCallService.running to false in its
        // onDestroy.
        getContext().stopService(new Intent(getContext(), SageCallService.class));
        keepPageAwake(false);
    }

    /** Before API 33 notifications need no runtime permission. */
    private boolean notificationsAllowed() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return getPermissionState(NOTIFICATIONS) == PermissionState.GRANTED;
    }

    /**
     * Raises the renderer priority of the WebView during a call and restores
     * the saved policy afterwards. Does nothing before Android 8.
     */
    private void keepPageAwake(boolean awake) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        getActivity().runOnUiThread(() -> {
            WebView webView = getBridge().getWebView();
            if (webView == null) return;
            if (awake) {
                // Saved only on the first raise, so a second raise does not overwrite the original
                // policy with IMPORTANT.
                if (savedRendererPriority == null) {
                    savedRendererPriority = webView.getRendererRequestedPriority();
                    savedWaivedWhenNotVisible = webView.getRendererPriorityWaivedWhenNotVisible();
                }
                // IMPORTANT priority, kept even when the page is not visible.
                webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
                // Keep JS timers running while the app is in the background.
                webView.resumeTimers();
            } else if (savedRendererPriority != null) {
                webView.setRendererPriorityPolicy(savedRendererPriority, savedWaivedWhenNotVisible);
                // Cleared so the next call saves the policy afresh and a repeated restore does
                // nothing.
                savedRendererPriority = null;
            }
        });
    }

    /** While a call runs, timers paused on pause or stop are resumed. */
    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        // resumeTimers acts on every WebView in the process.
        keepTimersRunning();
    }

    @Override
    protected void handleOnStop() {
        super.handleOnStop();
        keepTimersRunning();
    }

    @Override
    protected void handleOnDestroy() {
        // No page is left to stop the call once the plugin is destroyed.
        stopCall();
        super.handleOnDestroy();
    }

    private void keepTimersRunning() {
        // Outside a call the normal pause behaviour is left alone.
        if (!active) return;
        WebView webView = getBridge().getWebView();
        if (webView != null) webView.resumeTimers();
    }
}
