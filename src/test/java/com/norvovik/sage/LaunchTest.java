/*
 * One launch check: the configured page is loaded, SageCall is always registered, and TwinShell is
 * registered exactly when the system property edition equals "twin".
 */
package com.norvovik.sage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs in each edition; the twin edition's run sets the system property edition=twin. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchLoadsTheConfiguredPageWithTheEditionsPlugins() {
        Bridge bridge = Host.start().get().getBridge();
        assertEquals("http://localhost:8080/", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertNotNull(bridge.getPlugin("SageCall"));
        // Outside the twin run the property is null, and then TwinShell must be absent.
        assertEquals("twin".equals(System.getProperty("edition")), bridge.getPlugin("TwinShell") != null);
    }
}
