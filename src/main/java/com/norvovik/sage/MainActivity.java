package com.norvovik.sage;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The app's single activity, a Capacitor {@link BridgeActivity}.
 *
 * It always registers {@link SageCallPlugin}; the twin edition, selected by the
 * boolean resource twin_app, also registers {@link TwinShellPlugin}.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which builds the bridge from the
        // plugins registered at that moment.
        registerPlugin(SageCallPlugin.class);
        if (getResources().getBoolean(R.bool.twin_app)) {
            registerPlugin(TwinShellPlugin.class);
        }
        super.onCreate(savedInstanceState);
    }
}
