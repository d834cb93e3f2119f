/*
 * Prints the edition (standard when the edition property is unset), the page the launch loaded,
 * and whether each of the two plugins registered. It asserts nothing, so it fails only if the
 * launch throws.
 */
package com.norvovik.sage;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start in its host: `mvn test -Dtest=Start` runs it in each edition. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Bridge bridge = Host.start().get().getBridge();
        System.out.println(System.getProperty("edition", "standard") + " edition loaded " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
        for (String plugin : new String[] { "SageCall", "TwinShell" }) {
            System.out.println(plugin + (bridge.getPlugin(plugin) != null ? " registered" : " not registered"));
        }
    }
}
