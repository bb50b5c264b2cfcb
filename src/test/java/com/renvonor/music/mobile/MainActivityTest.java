package com.renvonor.music.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.WebSettings;

import org.junit.Test;

public class MainActivityTest extends AppTest {
    @Test
    public void startBuildsTheBridgeWithEveryPlugin() {
        for (String id : PLUGINS) {
            assertNotNull(id, bridge.getPlugin(id));
        }
        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, bridge.getWebView().getSettings().getMixedContentMode());
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]
            .equals(Manifest.permission.POST_NOTIFICATIONS));
    }
}
