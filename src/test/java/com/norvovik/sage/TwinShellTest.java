/*
 * Checks TwinShell through the activity and the bridge's WebView client: bar appearance, keyboard
 * resize mode, back handling, inset margins, which links stay inside the WebView and which view
 * intents load there. The tests expect TwinShell to be registered, which happens only in the twin
 * edition. A new instance per test gives each test a fresh activity and WebView.
 */
package com.norvovik.sage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** TwinShell in the twin edition, as MainActivity registers it. */
@RunWith(RobolectricTestRunner.class)
public class TwinShellTest {
    private final ActivityController<MainActivity> controller = Host.start();
    private final MainActivity activity = controller.get();
    private final Bridge bridge = activity.getBridge();
    private final WebView webView = bridge.getWebView();
    private final ShadowWebView shadowWebView = shadowOf(webView);

    /** Asks the bridge's WebView client whether a link is kept out of the WebView. */
    private boolean overridden(String url) {
        // true means the link is kept out of the WebView.
        return shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** Whether the link went to the browser. */
    private boolean opened(String url) {
        // Consumes the next started activity. It counts only an ACTION_VIEW intent in the
        // BROWSABLE category whose data string equals the URL exactly.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && url.equals(intent.getDataString())
            && intent.hasCategory(Intent.CATEGORY_BROWSABLE);
    }

    private void back(String pageAnswer) {
        // A back press first evaluates a script that carries "norvovik:back". The page's reply
        // comes back as a JSON value, so strings arrive quoted and no reply arrives as null.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowWebView.getLastEvaluatedJavascript().contains("norvovik:back"));
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }

    @Test
    public void loadSetsTheBarsTheKeyboardAndBack() {
        Window window = activity.getWindow();
        assertTrue(WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightStatusBars());
        assertTrue(WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightNavigationBars());
        // The mask keeps only the adjust bits, since softInputMode also holds state bits.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
            window.getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        assertTrue(activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
    }

    @Test
    public void backLetsThePageHandleItThenWalksHistoryThenMovesTheTaskToTheBack() {
        // Trace: page and layer mean the page handled back, so goBack is not called; none with
        // history calls goBack once; null with no history moves the task to the back without
        // finishing the activity.
        shadowWebView.setCanGoBack(true);
        back("\"page\"");
        back("\"layer\"");
        assertEquals(0, shadowWebView.getGoBackInvocations());
        back("\"none\"");
        assertEquals(1, shadowWebView.getGoBackInvocations());

        shadowWebView.setCanGoBack(false);
        back("null");
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void webViewKeepsClearOfTheBarsCutoutAndKeyboard() {
        // load() posts the inset listener to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // System bars give top 24 and bottom 48, and the cutout gives left 30. They are combined
        // side by side into the margins 30, 24, 0, 48.
        WindowInsetsCompat.Builder insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(30, 0, 0, 0));
        ViewCompat.dispatchApplyWindowInsets(webView, insets.build());
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        assertEquals(30, params.leftMargin);
        assertEquals(24, params.topMargin);
        assertEquals(0, params.rightMargin);
        assertEquals(48, params.bottomMargin);

        // With a keyboard inset of 850 the bottom margin becomes 850, not 48 plus 850, so the bar
        // and keyboard insets are not added together.
        ViewCompat.dispatchApplyWindowInsets(webView, insets.setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 850)).build());
        assertEquals(850, ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).bottomMargin);
    }

    @Test
    public void linksOutsideTheScopeOpenInTheBrowser() {
        // A path inside the scope stays in the WebView, and nothing is started.
        assertFalse(overridden("http://localhost:8080/call"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(overridden("https://example.com/help"));
        assertTrue(opened("https://example.com/help"));
        // Other schemes are left to Capacitor, which lets data URLs load.
        assertFalse(overridden("data:text/html,sage"));
    }

    @Test
    public void scopeTakesTheSameSchemeHostPortAndAPathUnderItsOwn() {
        // Each of these differs from the scope in one part only (scheme, host or port), and each
        // one is sent out.
        for (String url : new String[] { "https://localhost:8080/", "http://sage.example:8080/", "http://localhost/" }) {
            assertTrue(url, overridden(url));
        }
        // Swaps TwinShell's private scope field. Under a scope path without a trailing slash, the
        // path itself and paths under it stay, but a sibling that only shares the prefix is sent
        // out; an explicit default port and a host in other case also match.
        ReflectionHelpers.setField(bridge.getPlugin("TwinShell").getInstance(), "scope", Uri.parse("https://sage.example/app"));
        assertFalse(overridden("https://sage.example:443/app"));
        assertFalse(overridden("https://SAGE.example/app/x"));
        assertTrue(overridden("https://sage.example/apps"));
        // With a trailing slash in the scope, paths under it still stay, but the bare path without
        // the slash now falls outside.
        ReflectionHelpers.setField(bridge.getPlugin("TwinShell").getInstance(), "scope", Uri.parse("https://sage.example/app/"));
        assertFalse(overridden("https://sage.example/app/x"));
        assertTrue(overridden("https://sage.example/app"));
    }

    @Test
    public void viewIntentsInsideTheScopeLoadInTheRunningWebView() {
        // A view intent outside the scope and a send intent inside it both leave the loaded page
        // as it was; only a view intent inside the scope loads.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")));
        controller.newIntent(new Intent(Intent.ACTION_SEND, Uri.parse("http://localhost:8080/shared")));
        assertEquals("http://localhost:8080/", shadowWebView.getLastLoadedUrl());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8080/calls/7")));
        assertEquals("http://localhost:8080/calls/7", shadowWebView.getLastLoadedUrl());
    }
}
