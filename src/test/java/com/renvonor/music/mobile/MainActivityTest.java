/*
 * Checks MainActivity's startup through the bridge built by AppTest: every plugin is registered,
 * the WebView's start page and mixed-content mode are set, and notification permission is
 * requested. It also checks that a renderer crash recreates the activity only once and that
 * finishing the activity plays the exit animation.
 */
package com.renvonor.music.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;

public class MainActivityTest extends AppTest {
    @Test
    public void startBuildsTheBridgeWithEveryPlugin() {
        // Each id in PLUGINS must resolve to a registered plugin, and the id is used as the
        // failure message.
        for (String id : PLUGINS) {
            assertNotNull(id, bridge.getPlugin(id));
        }
        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, bridge.getWebView().getSettings().getMixedContentMode());
        // Notification permission is the last permission requested when the activity starts.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void aRendererCrashRecreatesTheActivityOnce() {
        // The counter starts after the callbacks are registered, so only activities created from
        // here on are counted.
        int[] created = {0};
        app.registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(android.app.Activity a, android.os.Bundle b) { created[0]++; }
            @Override public void onActivityStarted(android.app.Activity a) {}
            @Override public void onActivityResumed(android.app.Activity a) {}
            @Override public void onActivityPaused(android.app.Activity a) {}
            @Override public void onActivityStopped(android.app.Activity a) {}
            @Override public void onActivitySaveInstanceState(android.app.Activity a, android.os.Bundle b) {}
            @Override public void onActivityDestroyed(android.app.Activity a) {}
        });
        WebView webView = bridge.getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Both crash reports return true, meaning they are handled, but the count below shows only
        // one recreation.
        assertTrue(client.onRenderProcessGone(webView, null));
        assertTrue(client.onRenderProcessGone(webView, null));
        idle();
        // The crashed WebView is detached from its parent.
        assertNull(webView.getParent());
        assertEquals(1, created[0]);
        // The recreated activity has built a new bridge.
        assertNotNull(controller.get().getBridge());
    }

    @Test
    public void finishPlaysTheExitAnimation() {
        // finish overrides the close transition, and the exit animation it uses is
        // R.anim.app_exit.
        activity.finish();
        assertEquals(R.anim.app_exit,
            shadowOf(activity).getOverriddenActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE).exitAnim);
    }
}
