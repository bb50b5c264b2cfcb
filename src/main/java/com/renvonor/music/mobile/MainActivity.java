/*
 * Hosts the Capacitor bridge and registers the app's native plugins before the bridge starts. It
 * also asks for notification permission on Android 13 and later, and rebuilds itself when the
 * WebView renderer process dies.
 */
package com.renvonor.music.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {
    private static final int NOTIFICATION_PERMISSION_REQUEST = 1001;
    private boolean recoveringWebView;

    @Override
    public void finish() {
        // From API 34 the close animation is set with overrideActivityTransition before finishing.
        // Older versions must call overridePendingTransition right after finish for it to apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, R.anim.app_exit);
            super.finish();
        } else {
            super.finish();
            overridePendingTransition(0, R.anim.app_exit);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which creates the bridge that loads
        // them.
        registerPlugin(BackgroundAudioPlugin.class);
        registerPlugin(SecureHttpPlugin.class);
        registerPlugin(SystemBarsPlugin.class);
        registerPlugin(DownloaderPlugin.class);
        registerPlugin(ExternalPlugin.class);
        registerPlugin(AudioCachePlugin.class);
        registerPlugin(LocalMediaPlugin.class);
        registerPlugin(MusicFoldersPlugin.class);
        registerPlugin(SecretStorePlugin.class);
        registerPlugin(SyncHttpPlugin.class);
        registerPlugin(SyncKeepAlivePlugin.class);
        super.onCreate(savedInstanceState);

        if (getBridge() != null && getBridge().getWebView() != null) {
            // Compatibility mode lets an HTTPS page load some plain-HTTP content, such as media,
            // instead of blocking all of it.
            getBridge().getWebView().getSettings().setMixedContentMode(
                android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            );
            getBridge().addWebViewListener(new WebViewListener() {
                @Override
                public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
                    Log.w("CeruMusic", "WebView renderer exited; rebuilding the activity");
                    recoverWebView(webView);
                    // Returning true tells the WebView the crash was handled, so the system does
                    // not kill the app process.
                    return true;
                }
            });
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this, new String[]{ Manifest.permission.POST_NOTIFICATIONS }, NOTIFICATION_PERMISSION_REQUEST
            );
        }
    }

    private void recoverWebView(WebView failedWebView) {
        // The flag stops a second renderer-gone event from starting another recreate; the new
        // activity instance starts with it false again.
        if (recoveringWebView || isFinishing() || isDestroyed()) return;
        recoveringWebView = true;
        if (failedWebView.getParent() instanceof ViewGroup) {
            ((ViewGroup) failedWebView.getParent()).removeView(failedWebView);
        }
        // The dead WebView is detached and destroyed first because it can no longer render.
        // recreate then builds a fresh activity and bridge.
        failedWebView.destroy();
        recreate();
    }
}
