/*
 * Base for Robolectric tests that drive the real MainActivity through its Capacitor bridge.
 * startApp launches the activity; post sends page-style JSON to the androidBridge handler, and
 * answer polls the recorded scripts for a window.Capacitor.fromNative reply with the same callback
 * id, idling the main looper between polls. Page records scripts, SystemSession captures what the
 * app publishes to its MediaSession, and deliver runs the services plugins start. serve and server
 * provide a loopback HTTP upstream whose hits are logged in requests.
 */
package com.renvonor.music.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity as the device would and talks to it as the page does: calls go through the
 * bridge's androidBridge handler and answers are read from the scripts the WebView evaluates. The
 * device's part is played here: a WebView package, a service-worker controller, the page's answer to
 * the main-frame capability script, and delivery of started services.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.NoServiceWorkers.class, AppTest.Page.class, AppTest.SystemSession.class})
public abstract class AppTest {
    static final String[] PLUGINS = {"BackgroundAudio", "SecureHttp", "SystemBars", "Downloader", "External",
        "AudioCache", "LocalMedia", "MusicFolders", "SecretStore", "SyncHttp", "SyncKeepAlive"};
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected Bridge bridge;
    protected Application app;
    private MessageHandler handler;
    // Incremented before use, so callback ids run 1, 2, 3 and never repeat within a test.
    private int nextCallback;
    private HttpServer server;
    // The test server's threads write to it while the test reads it, hence copy-on-write.
    protected final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
    // Controllers of the services now running, one per service class.
    protected final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    @Before
    public void startApp() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.102";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // scripts is static, so it is emptied here or replies from an earlier test could match new
        // callback ids.
        Page.scripts.clear();
        app = RuntimeEnvironment.getApplication();
        // setup runs create, start and resume; idle then runs what they posted before the bridge
        // and handler are read.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        bridge = activity.getBridge();
        handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a call as the page does and waits for the answer; options may use ' for ". */
    protected JSONObject call(String plugin, String method, String options) throws Exception {
        return answer(post(plugin, method, options));
    }

    /** Waits for the answer to a posted call. */
    protected static JSONObject answer(String id) throws Exception {
        // Plugin work may finish on other threads and post back to the main looper, so each pass
        // idles it, checks for a reply and sleeps 5 ms, giving up after 15 seconds.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            List<JSONObject> replies = replies(id);
            if (!replies.isEmpty()) return replies.get(0);
            Thread.sleep(5);
        }
        throw new AssertionError("call " + id + " gave no answer");
    }

    protected String post(String plugin, String method, String options) {
        String id = String.valueOf(++nextCallback);
        // Example: options {'path':''} are sent as {"path":""}; every ' becomes ", inside values
        // too.
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options.replace('\'', '"') + "}");
        return id;
    }

    protected JSONObject ok(String plugin, String method, String options) throws Exception {
        JSONObject reply = call(plugin, method, options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        // A successful reply without data gives an empty object rather than null.
        return reply.optJSONObject("data") == null ? new JSONObject() : reply.getJSONObject("data");
    }

    protected String rejected(String plugin, String method, String options) throws Exception {
        JSONObject reply = call(plugin, method, options);
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    /** Every answer or event the WebView received for a callback id, oldest first. */
    protected static List<JSONObject> replies(String id) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        // Iterating over a copy lets scripts grow while replies are read.
        for (String script : new ArrayList<>(Page.scripts)) {
            if (!script.startsWith("window.Capacitor.fromNative(")) continue;
            // The prefix window.Capacitor.fromNative( is 28 characters; cutting it and the closing
            // parenthesis leaves the reply's JSON.
            JSONObject reply = new JSONObject(script.substring(28, script.length() - 1));
            if (id.equals(reply.optString("callbackId"))) found.add(reply);
        }
        return found;
    }

    /** Registers a page listener; its events are read with events(). */
    protected String listen(String plugin, String event) throws Exception {
        // Later events carry the addListener call's callback id, so that id is the handle events()
        // takes.
        String id = post(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
        idle();
        return id;
    }

    protected static List<String> events(String listener, String key) throws Exception {
        idle();
        List<String> values = new ArrayList<>();
        for (JSONObject reply : replies(listener)) values.add(reply.getJSONObject("data").getString(key));
        return values;
    }

    /** Delivers the services that plugins started or stopped, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Service> T deliver(Class<T> type) {
        // Started services come first: a controller is created once per class, each intent runs
        // onStartCommand, and a service that stopped itself is destroyed and dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> target = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> controller = services.get(target);
                if (controller == null) services.put(target, controller = Robolectric.buildService(target, intent).create());
                controller.withIntent(intent).startCommand(0, 1);
                if (shadowOf(controller.get()).isStoppedBySelf()) services.remove(target).destroy();
            } catch (ClassNotFoundException e) {
                fail(e.toString());
            }
        }
        // Stop requests destroy only a service of the asked type; for any other class the key is
        // null and nothing is removed.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> controller = services.remove(
                intent.getComponent().getClassName().equals(type.getName()) ? type : null);
            if (controller != null) controller.destroy();
        }
        idle();
        // The running instance of type, or null if it never started or has stopped.
        return services.containsKey(type) ? (T) services.get(type).get() : null;
    }

    /** The device's WebView provider has a service-worker controller; Robolectric has none. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Null settings and a setter that ignores its client let the app set up service
            // workers without failing.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Records every script the WebView evaluates; the page defines the main-frame capability. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            scripts.add(script);
            // Answers the main-frame capability script as a page that supports it would.
            if (callback != null && script.contains(MainFrameGuard.KEY)) callback.onReceiveValue("true");
        }
    }

    /** A local test HTTP server: path answers status with body, or redirects to body for 3xx. */
    protected String serve(String path, int status, byte[] body) throws IOException {
        // A null body registers nothing, so the server answers the returned URL with 404.
        if (body != null) server().createContext(path, exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Depth"));
            if (status / 100 == 3) exchange.getResponseHeaders().add("Location", new String(body, StandardCharsets.UTF_8));
            // -1 means no body, used for redirects and empty bodies; otherwise the exact length is
            // announced.
            exchange.sendResponseHeaders(status, status / 100 == 3 || body.length == 0 ? -1 : body.length);
            if (status / 100 != 3) exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + server().getAddress().getPort() + path;
    }

    protected HttpServer server() throws IOException {
        if (server == null) {
            // Started lazily on a free loopback port; backlog 0 means the system default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.start();
        }
        return server;
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** The system's side of a MediaSession: what the app published to it, and its callback. */
    @Implements(MediaSession.class)
    public static class SystemSession extends ShadowMediaSession {
        MediaMetadata metadata;
        PlaybackState state;
        MediaSession.Callback callback;
        boolean released;

        /**
         * These replace the real session's behaviour, keeping the last value the app set.
         */
        @Implementation protected void setMetadata(MediaMetadata value) { metadata = value; }
        @Implementation protected void setPlaybackState(PlaybackState value) { state = value; }
        @Implementation protected void setCallback(MediaSession.Callback value, Handler handler) { callback = value; }
        @Implementation protected void release() { released = true; }
    }

    protected static SystemSession session(Object service) throws Exception {
        return Shadow.extract(AppTest.<MediaSession>field(service, "mediaSession"));
    }

    /** A private field of the app's own objects, read as the system would see its effect. */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the target's own class, not its superclasses.
        java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(target);
    }
}
