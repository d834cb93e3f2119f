package com.norvovik.sage;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Makes the WebView behave like an app in the twin edition:
 *
 * 1. Back button: the page may handle it first (a 'norvovik:back' event it
 *    cancels, or an open dialog/menu/listbox closed with Escape); otherwise the
 *    WebView history is walked back, and at its start the task moves to the back.
 * 2. Edges: on Android 15+ the WebView keeps clear of the system bars, the
 *    display cutout and the keyboard.
 * 3. Confinement: http(s) links outside the configured scope open in the
 *    browser, and VIEW intents inside the scope are loaded in the WebView.
 */
@CapacitorPlugin(name = "TwinShell")
public class TwinShellPlugin extends Plugin {

    /** Asks the page to handle back; answers 'page', 'layer' or 'none'. */
    private static final String BACK_IN_PAGE =
        "(function(){" +
        "var e=new Event('norvovik:back',{cancelable:true});window.dispatchEvent(e);" +
        "if(e.defaultPrevented)return'page';" +
        "var open=document.querySelector('[role=\"dialog\"][data-state=\"open\"],[role=\"alertdialog\"][data-state=\"open\"],[role=\"menu\"][data-state=\"open\"],[role=\"listbox\"][data-state=\"open\"]');" +
        "if(!open)return'none';" +
        "(document.activeElement||document.body).dispatchEvent(new KeyboardEvent('keydown',{key:'Escape',code:'Escape',keyCode:27,which:27,bubbles:true,cancelable:true}));" +
        "return'layer'" +
        "})()";

    /**
     * URLs under this scope stay in the WebView. Taken from the "scope"
     * config value, defaulting to the server URL.
     */
    private Uri scope;

    @Override
    public void load() {
        // With no "scope" config value, every URL under the server URL stays in the WebView.
        scope = Uri.parse(getConfig().getString("scope", getBridge().getServerUrl()));

        // System bar icons are dark on light bars only when configured.
        AppCompatActivity activity = getActivity();
        Window window = activity.getWindow();
        boolean light = getConfig().getBoolean("lightSystemBars", false);
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, window.getDecorView());
        insetsController.setAppearanceLightStatusBars(light);
        insetsController.setAppearanceLightNavigationBars(light);
        // The keyboard resizes the window.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Enabled from the start and tied to the activity lifecycle, so back never falls through
        // to finishing the activity.
        activity.getOnBackPressedDispatcher().addCallback(activity, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                back();
            }
        });

        // Posted so that the WebView is set up first.
        new Handler(Looper.getMainLooper()).post(this::keepClearOfBarsAndKeyboard);
    }

    private void back() {
        WebView webview = getBridge().getWebView();
        webview.evaluateJavascript(BACK_IN_PAGE, value -> {
            // evaluateJavascript hands back the result JSON-encoded, so strings arrive in quotes;
            // a script error or no result gives "null" and falls through to history.
            if ("\"page\"".equals(value) || "\"layer\"".equals(value)) return;
            // At the start of history the task moves to the back, keeping the activity alive
            // instead of finishing it.
            if (webview.canGoBack()) webview.goBack();
            // Nothing left to go back to.
            else getActivity().moveTaskToBack(true);
        });
    }

    /**
     * On Android 15+ (edge-to-edge) gives the WebView margins for the system
     * bars and cutout; the bottom margin is the larger of the bars and the keyboard.
     */
    private void keepClearOfBarsAndKeyboard() {
        // Android 15 draws apps edge to edge; below it the margins are left unset.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return;
        WebView webview = getBridge().getWebView();
        if (webview == null) return;
        ViewCompat.setOnApplyWindowInsetsListener(webview, (view, windowInsets) -> {
            Insets bars = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
            Insets keyboard = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.leftMargin = bars.left;
            params.topMargin = bars.top;
            params.rightMargin = bars.right;
            // For example, a 48 px bar with the keyboard closed gives 48, and an open keyboard of
            // 850 gives 850.
            params.bottomMargin = Math.max(bars.bottom, keyboard.bottom);
            view.setLayoutParams(params);
            // Consumed so child views do not apply the same insets again.
            return WindowInsetsCompat.CONSUMED;
        });
        // Requested now so the margins apply without waiting for the next inset change.
        ViewCompat.requestApplyInsets(webview);
    }

    /** http(s) URLs outside the scope open in the browser; other schemes are left to Capacitor. */
    @Override
    public Boolean shouldOverrideLoad(Uri uri) {
        String scheme = uri.getScheme();
        // null leaves the decision to Capacitor.
        if (!"https".equals(scheme) && !"http".equals(scheme)) return null;
        // false lets the WebView load it.
        if (inScope(uri)) return false;
        try {
            getContext().startActivity(
                new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            );
        } catch (ActivityNotFoundException ignored) {
            // No app can open the link.
        }
        // true even when no app opened the link, so an out-of-scope page never loads in the
        // WebView.
        return true;
    }

    /** A VIEW intent for a URL in scope is loaded in the running WebView. */
    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        Uri uri = intent.getData();
        // Out-of-scope VIEW intents are ignored here.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && uri != null && inScope(uri)) {
            getBridge().getWebView().loadUrl(uri.toString());
        }
    }

    /** Same scheme, host and port as the scope, and a path under the scope's path. */
    private boolean inScope(Uri uri) {
        // scope is null until load() runs; a URI with no host never matches.
        if (scope == null || uri.getHost() == null) return false;
        if (!scope.getScheme().equalsIgnoreCase(uri.getScheme()) || !scope.getHost().equalsIgnoreCase(uri.getHost())) return false;
        if (portOf(scope) != portOf(uri)) return false;
        // An empty path counts as "/". Scope "/app" accepts "/app" and "/app/x" but not "/apps";
        // scope "/app/" accepts "/app/x" but not "/app".
        String base = scope.getPath() == null || scope.getPath().isEmpty() ? "/" : scope.getPath();
        String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        // A scope path ending in '/' is a prefix; otherwise it must match whole
        // or be followed by '/'.
        return base.endsWith("/") ? path.startsWith(base) : path.equals(base) || path.startsWith(base + "/");
    }

    private static int portOf(Uri uri) {
        if (uri.getPort() != -1) return uri.getPort();
        return "http".equalsIgnoreCase(uri.getScheme()) ? 80 : 443;
    }
}
