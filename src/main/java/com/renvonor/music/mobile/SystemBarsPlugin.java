/*
 * Gives the web layer the device's dark-mode state, system bar insets in CSS pixels and control
 * over navigation bar styling. load seeds the last known dark mode and registers a callback on the
 * application context. That callback emits "themeChanged" only when the mode flips, and
 * handleOnDestroy unregisters it. getInsets measures from the decor view and narrows the result to
 * the part that overlaps the WebView.
 */
package com.renvonor.music.mobile;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SystemBars")
public class SystemBarsPlugin extends Plugin {
    private ComponentCallbacks themeCallbacks;
    /**
     * Null until load seeds it; afterwards the last dark value reported.
     */
    private Boolean lastDarkMode;

    @Override
    public void load() {
        themeCallbacks = new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                boolean dark = isDark(newConfig);
                // Configuration changes that leave night mode unchanged, such as rotation, send no
                // event.
                if (lastDarkMode != null && lastDarkMode == dark) {
                    return;
                }
                lastDarkMode = dark;
                JSObject data = new JSObject();
                data.put("dark", dark);
                notifyListeners("themeChanged", data);
            }

            @Override
            public void onLowMemory() {}
        };
        // Seeded so the first configuration change only fires if it actually differs from the
        // starting mode.
        lastDarkMode = isDark(getContext().getResources().getConfiguration());
        // Registered on the application context and removed in handleOnDestroy, which also nulls
        // the field so a second destroy does nothing.
        getContext().getApplicationContext().registerComponentCallbacks(themeCallbacks);
    }

    @Override
    protected void handleOnDestroy() {
        if (themeCallbacks != null) {
            getContext().getApplicationContext().unregisterComponentCallbacks(themeCallbacks);
            themeCallbacks = null;
        }
        super.handleOnDestroy();
    }

    @PluginMethod
    public void getTheme(PluginCall call) {
        JSObject data = new JSObject();
        data.put(
                "dark",
                isDark(getContext().getResources().getConfiguration())
        );
        call.resolve(data);
    }

    private static boolean isDark(Configuration configuration) {
        // Masks the night bits so other uiMode bits do not affect the result.
        return (
                configuration.uiMode &
                Configuration.UI_MODE_NIGHT_MASK
        ) == Configuration.UI_MODE_NIGHT_YES;
    }

    @PluginMethod
    public void getInsets(PluginCall call) {
        View webView = getBridge().getWebView();
        View decor = getActivity()
                .getWindow()
                .getDecorView();
        float density = getContext()
                .getResources()
                .getDisplayMetrics()
                .density;
        // Guards the division at 404 against zero.
        if (density <= 0f) {
            density = 1f;
        }
        int top = 0;
        int bottom = 0;
        int webViewBottomInset = 0;

        WindowInsetsCompat rootInsets = ViewCompat
                .getRootWindowInsets(decor);
        // Before the decor is attached there are no root insets, so both stay 0.
        if (rootInsets != null) {
            top = rootInsets.getInsets(
                    WindowInsetsCompat.Type.statusBars()
            ).top;
            bottom = rootInsets.getInsets(
                    WindowInsetsCompat.Type.navigationBars()
            ).bottom;
        }


        // Convert decor insets into WebView coordinates and keep only the part
        // that actually crosses this view.
        if (webView != null
                && webView.getHeight() > 0
                && decor.getHeight() > 0) {
            int[] webViewLocation = new int[2];
            webView.getLocationOnScreen(webViewLocation);
            int[] decorLocation = new int[2];
            decor.getLocationOnScreen(decorLocation);
            int screenHeight = decor.getHeight();
            int statusBottom = top;
            int navigationTop =
                    screenHeight - bottom;
            // Example: decor height 2400, status 80, navigation 48, so navigationTop is 2352. A
            // WebView at 0 with height 2400 gets top 80 and bottom 48; one at 80 with height 2272
            // ends at 2352 and gets 0 for both.
            int webViewTop = webViewLocation[1] - decorLocation[1];
            int webViewBottom =
                    webViewTop + webView.getHeight();
            top = Math.max(0, statusBottom - webViewTop);
            webViewBottomInset = Math.max(
                    0,
                    webViewBottom - navigationTop
            );
        }
        JSObject data = new JSObject();
        // Physical pixels become density-independent units, e.g. 84 px at density 2.625 gives
        // 32.0. If the overlap branch was skipped, top is the raw status bar inset and bottom is
        // 0.
        data.put("top", top / density);
        data.put("bottom", webViewBottomInset / density);
        call.resolve(data);
    }

    @PluginMethod
    public void setNavigationBar(PluginCall call) {
        String color = call.getString("color");
        Boolean darkIcons = call.getBoolean(
                "darkIcons",
                true
        );
        // Window changes must run on the UI thread, so the call resolves from there.
        getActivity().runOnUiThread(() -> {
            try {
                if (color != null) {
                    int parsed = Color.parseColor(color);
                    // Dark icons cannot be set before API 26, so there a request for them forces a
                    // black bar that keeps the default light icons readable.
                    int safeColor =
                            Build.VERSION.SDK_INT <
                                    Build.VERSION_CODES.O &&
                            Boolean.TRUE.equals(darkIcons)
                            ? Color.BLACK
                            : parsed;
                    getActivity().getWindow()
                            .setNavigationBarColor(safeColor);
                }
                if (Build.VERSION.SDK_INT >=
                        Build.VERSION_CODES.O) {
                    WindowCompat.getInsetsController(
                            getActivity().getWindow(),
                            getActivity().getWindow()
                                    .getDecorView()
                    ).setAppearanceLightNavigationBars(
                            Boolean.TRUE.equals(darkIcons)
                    );
                }
                call.resolve();
            } catch (IllegalArgumentException error) {
                call.reject("Invalid color: " + color);
            }
        });
    }
}
