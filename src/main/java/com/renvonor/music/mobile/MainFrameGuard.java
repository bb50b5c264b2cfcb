/*
 * Issues a random capability token for each bridge, places it only in the trusted top-level page,
 * and checks it on privileged plugin calls. forBridge returns one guard per Bridge. Its listener
 * clears the installed flag when a page starts or fails and injects again after each load, while
 * initialize lets the web layer trigger injection and learn the outcome. require throws
 * SecurityException unless injection has succeeded for the current page and the call carries the
 * exact token.
 */
package com.renvonor.music.mobile;

import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginCall;
import com.getcapacitor.WebViewListener;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

final class MainFrameGuard {
    static final String KEY = "__ceruPrivilegedMainFrame_v1";
    /**
     * Weak keys let a guard be dropped once its bridge is collected; the guard holds the bridge
     * only through a WeakReference so it does not keep that key alive.
     */
    private static final Map<Bridge, MainFrameGuard> GUARDS = new WeakHashMap<>();

    private final WeakReference<Bridge> bridge;
    private final String capability;
    private volatile boolean installed;

    private MainFrameGuard(Bridge bridge) {
        this.bridge = new WeakReference<>(bridge);
        // 32 random bytes become a 64-character lowercase hex string, fixed for the guard's
        // lifetime.
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder encoded = new StringBuilder();
        for (byte value : bytes) encoded.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        capability = encoded.toString();
        bridge.getActivity().runOnUiThread(() -> bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView view) {
                installed = false;
            }

            @Override
            public void onPageLoaded(WebView view) {
                inject(null);
            }

            @Override
            public void onReceivedError(WebView view) {
                installed = false;
            }
        }));
    }

    static MainFrameGuard forBridge(Bridge bridge) {
        synchronized (GUARDS) {
            MainFrameGuard existing = GUARDS.get(bridge);
            if (existing == null) {
                existing = new MainFrameGuard(bridge);
                GUARDS.put(bridge, existing);
            }
            return existing;
        }
    }

    private static String origin(String value) {
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            if (scheme == null || !(scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("http"))
                || uri.getHost() == null || uri.getRawUserInfo() != null) {
                return null;
            }
            int explicitPort = uri.getPort();
            int defaultPort = scheme.equalsIgnoreCase("https") ? 443 : 80;
            int port = explicitPort == defaultPort ? -1 : explicitPort;
            return new URI(scheme.toLowerCase(Locale.ROOT), null, uri.getHost().toLowerCase(Locale.ROOT),
                port, null, null, null).toString();
        } catch (Exception error) {
            return null;
        }
    }

    private static boolean trusted(Bridge bridge, String origin) {
        String local = origin(bridge.getLocalUrl());
        String remote = origin(bridge.getServerUrl());
        // A null origin never matches, and the server URL is compared only when it parses.
        return origin != null && (origin.equals(local) || remote != null && origin.equals(remote));
    }

    void initialize(PluginCall call) {
        inject(call);
    }

    private void inject(PluginCall call) {
        Bridge current = bridge.get();
        if (current == null) {
            if (call != null) call.reject("安全主框架不可用");
            return;
        }
        current.getActivity().runOnUiThread(() -> {
            // The WebView URL is read inside the UI-thread task, since WebView methods must be
            // called there.
            String origin = origin(current.getWebView().getUrl());
            if (!trusted(current, origin)) {
                installed = false;
                if (call != null) call.reject("安全能力只允许受信任应用主框架");
                return;
            }
            // Defines a non-writable window property holding the capability, only in the trusted top frame.
            String script = "(function(){try{if(window.top!==window||location.origin!==" +
                JSONObject.quote(origin) + ")return false;var k=" + JSONObject.quote(KEY) +
                ",v=" + JSONObject.quote(capability) +
                ";if(Object.prototype.hasOwnProperty.call(window,k))return window[k]===v;" +
                "Object.defineProperty(window,k,{value:v,enumerable:false,writable:false,configurable:false});return true;}catch(e){return false;}})()";
            current.getWebView().evaluateJavascript(script, result -> {
                // The URL is checked again here because the page may have navigated while the
                // script ran. evaluateJavascript reports the JSON-encoded result, so success is
                // the text "true".
                installed = "true".equals(result) && trusted(current, origin(current.getWebView().getUrl()));
                if (call != null) {
                    if (installed) call.resolve();
                    else call.reject("安全主框架能力注入失败");
                }
            });
        });
    }

    void require(PluginCall call) {
        String supplied = call.getString("capability");
        // A length mismatch fails early; equal lengths always go through the full loop.
        if (!installed || supplied == null || supplied.length() != capability.length()) {
            throw new SecurityException("Main-frame capability required");
        }
        int difference = 0;
        // Every character is compared and the differences are OR-ed together, so the time taken
        // does not depend on where the first mismatch is.
        for (int index = 0; index < capability.length(); index += 1) {
            difference |= capability.charAt(index) ^ supplied.charAt(index);
        }
        if (difference != 0) throw new SecurityException("Main-frame capability required");
    }
}
