/*
 * Shared harness for every test here: start() gives ShadowWebView a current WebView package and
 * then drives MainActivity through setup(), send() posts a bridge message straight to the page's
 * JS interface and runs the plugin thread, and answer() runs the main thread and reads what
 * reached the page. A test calls start() first, then pairs send() with answer(), because send()
 * only idles the plugin thread and leaves anything posted back to the main thread queued. The two
 * nested shadows replace the service worker controller and the WebView.
 */
package com.norvovik.sage;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric as the app's host. It has no WebView provider: the launcher and the tests give it
 * a current WebView package and, through robolectric.properties, a service worker controller and
 * a WebView that keeps its renderer priority and timer state.
 */
final class Host {
    private Host() {}

    /** Starts MainActivity through its lifecycle, as Android does. */
    static ActivityController<MainActivity> start() {
        // The package is set before setup(), because setup() runs onCreate, where the bridge
        // builds its WebView.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // bridge and its plugins exist once this returns.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Calls a plugin method as the page does, through the bridge's JS interface, and runs it. */
    static void send(Bridge bridge, String plugin, String method) {
        ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + method + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method + "\",\"options\":{}}"
        );
        // The message's callbackId is the method name. The plugin call runs on the looper of the
        // thread named "CapacitorPlugins", so only that looper is idled here; whatever the plugin
        // posts back to the main thread waits for answer().
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("CapacitorPlugins".equals(looper.getThread().getName())) shadowOf(looper).idle();
        }
    }

    /** Runs what the main thread has pending and returns the last script that reached the page. */
    static String answer(Bridge bridge) {
        // Idling first lets the results the plugin posted reach evaluateJavascript. The result is
        // null while nothing has been evaluated, and tests check for that null while a call is
        // still pending.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
    }

    /**
     * getInstance() builds a new controller on every call. Its settings are null and it drops any
     * client, so code that asks for them gets nothing back.
     */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** A WebView whose renderer priority policy and JS timers keep their state. */
    @Implements(WebView.class)
    public static class ShadowHostWebView extends ShadowWebView {
        /**
         * The defaults are those of a WebView that no one has set. SageCallTest reads these fields
         * directly through Shadow.extract.
         */
        int rendererPriority = WebView.RENDERER_PRIORITY_IMPORTANT;
        boolean waivedWhenNotVisible = false;
        boolean timersPaused = false;

        /**
         * Storing both values lets getRendererRequestedPriority and
         * getRendererPriorityWaivedWhenNotVisible return them, so code that saves a policy and
         * restores it later sees its own values.
         */
        @Implementation
        protected void setRendererPriorityPolicy(int priority, boolean waived) {
            rendererPriority = priority;
            waivedWhenNotVisible = waived;
        }

        @Implementation
        protected int getRendererRequestedPriority() {
            return rendererPriority;
        }

        @Implementation
        protected boolean getRendererPriorityWaivedWhenNotVisible() {
            return waivedWhenNotVisible;
        }

        /**
         * Pausing and resuming only flip timersPaused, which lets a test see the last state the
         * page's timers were left in.
         */
        @Implementation
        protected void pauseTimers() {
            timersPaused = true;
        }

        @Implementation
        protected void resumeTimers() {
            timersPaused = false;
        }
    }
}
