/*
 * Runs HTTP requests for sync from native code, but only to an origin and directory prefix
 * approved per connection id. Each method checks the caller through the shared guard first.
 * authorize stores a Permit for an id, request checks each URL, method, header and body against
 * that Permit, and revoke removes it. The permits map and the active map of in-flight calls are
 * only touched while holding the lock on permits. authorize and revoke cancel that id's in-flight
 * calls, and a request whose Permit was replaced before it registered is rejected.
 */
package com.renvonor.music.mobile;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

// Native HTTP for sync, limited to the origin and directory approved per connection.
@CapacitorPlugin(name = "SyncHttp")
public class SyncHttpPlugin extends Plugin {
    /**
     * Cap of 5 MiB, applied to the UTF-8 request body and to the response body read into memory.
     */
    private static final int MAX_BYTES = 5 * 1024 * 1024;
    /**
     * Only these verbs can be sent; DELETE is limited further in request.
     */
    private static final Set<String> METHODS = new HashSet<>(Arrays.asList("GET", "HEAD", "PUT", "DELETE", "OPTIONS", "PROPFIND", "MKCOL"));
    /**
     * Lower-case names of the only request headers a caller may set, matched case-insensitively.
     */
    private static final Set<String> HEADERS = new HashSet<>(Arrays.asList("authorization", "content-type", "accept", "depth", "if-match", "if-none-match"));
    private static final String[] RESPONSE_HEADERS = {"etag", "dav", "allow", "content-type", "content-length", "last-modified"};
    /**
     * Two worker threads, so at most two requests run at once and the rest wait in the queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Redirects are turned off, so a 3xx response comes back to the caller and is not followed to
     * a URL the Permit check never saw.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).build();
    /**
     * Connection id to its approved origin and base path; guarded by the lock on this map.
     */
    private final Map<String, Permit> permits = new HashMap<>();
    /**
     * In-flight calls per connection id, kept so authorize, revoke and destroy can cancel them;
     * also guarded by the lock on permits.
     */
    private final Map<String, Set<Call>> active = new HashMap<>();
    private MainFrameGuard guard;

    @Override
    public void load() {
        guard = MainFrameGuard.forBridge(getBridge());
    }

    @PluginMethod
    public void initialize(PluginCall call) {
        guard.initialize(call);
    }

    /**
     * Accepts 1 to 128 letters, digits, '_' or '-' and throws otherwise, including on null.
     */
    private static String identity(String value) throws Exception {
        if (value == null || !value.matches("[A-Za-z0-9_-]{1,128}")) {
            throw new Exception("Invalid connection");
        }
        return value;
    }

    private static boolean sameOrigin(HttpUrl left, HttpUrl right) {
        return left.scheme().equals(right.scheme()) && left.host().equals(right.host()) && left.port() == right.port();
    }

    /**
     * Lower-cases first so "%2F" and "%2f" both match; rejects encoded slash, backslash, dot and
     * percent, plus a raw backslash.
     */
    private static boolean unsafePath(String path) {
        String lowered = path.toLowerCase(Locale.ROOT);
        return lowered.contains("%2f") || lowered.contains("%5c") || lowered.contains("%2e") || lowered.contains("%25") || path.contains("\\");
    }

    @PluginMethod
    public void authorize(PluginCall call) {
        try {
            guard.require(call);
            String id = identity(call.getString("connectionId"));
            String base = call.getString("basePath");
            HttpUrl origin = HttpUrl.parse(call.getString("origin", ""));
            // The origin must be a bare scheme, host and optional port with path "/" and no query,
            // fragment or credentials, and the caller must pass confirmed=true.
            if (!Boolean.TRUE.equals(call.getBoolean("confirmed", false)) || origin == null || !origin.encodedPath().equals("/") || origin.query() != null || origin.fragment() != null || !origin.username().isEmpty() || !origin.password().isEmpty()) throw new Exception("Invalid approval");
            if (origin.scheme().equals("http") && !Boolean.TRUE.equals(call.getBoolean("allowInsecureHttp", false))) throw new Exception("HTTP needs explicit approval");
            // The base must start and end with "/", be at most 2048 characters and pass
            // unsafePath.
            if (base == null || !base.startsWith("/") || !base.endsWith("/") || base.length() > 2048 || unsafePath(base)) throw new Exception("Invalid directory");
            // OkHttp canonicalizes the path, so any base it would rewrite, such as "/my dav/"
            // becoming "/my%20dav/", fails this equality.
            if (!origin.newBuilder().encodedPath(base).build().encodedPath().equals(base)) throw new Exception("Unnormalized directory");
            synchronized (permits) {
                Set<Call> calls = active.get(id);
                // Cancels this id's in-flight calls before the new Permit takes effect. Their
                // finally blocks later remove them from active.
                if (calls != null) for (Call existing : calls) existing.cancel();
                permits.put(id, new Permit(origin, base));
            }
            call.resolve();
        } catch (Exception ignored) { call.reject("同步地址授权无效，请重新确认专用地址与目录"); }
    }

    @PluginMethod
    public void revoke(PluginCall call) {
        try {
            guard.require(call);
            String id = identity(call.getString("connectionId"));
            synchronized (permits) { permits.remove(id); Set<Call> calls = active.remove(id); if (calls != null) for (Call existing : calls) existing.cancel(); }
            call.resolve();
        } catch (Exception ignored) { call.reject("同步连接撤销失败"); }
    }

    @PluginMethod
    public void request(PluginCall call) {
        // The guard is checked on the calling thread before queuing and again on the worker at
        // 108.
        try { guard.require(call); } catch (Exception ignored) { call.reject("同步原生服务仅允许受信任主框架调用"); return; }
        executor.execute(() -> {
            String id = null;
            Call httpCall = null;
            try {
                guard.require(call);
                id = identity(call.getString("connectionId"));
                Permit permit; synchronized (permits) { permit = permits.get(id); }
                HttpUrl url = HttpUrl.parse(call.getString("url", ""));
                if (permit == null || url == null || !sameOrigin(permit.origin, url) || !url.encodedPath().startsWith(permit.base) || unsafePath(url.encodedPath()) || url.query() != null || url.fragment() != null || !url.username().isEmpty() || !url.password().isEmpty()) throw new Exception("Outside approved scope");
                String method = call.getString("method", "GET").toUpperCase(Locale.ROOT);
                if (!METHODS.contains(method)) throw new Exception("Unsupported method");
                // DELETE is only allowed on a probe file directly under the base: with base
                // "/dav/", "/dav/.ceru-test-ab1.txt" passes and "/dav/data.json" does not.
                if (method.equals("DELETE") && !url.encodedPath().substring(permit.base.length()).matches("\\.ceru-test-[A-Za-z0-9_-]+\\.txt")) throw new Exception("Only probe cleanup is allowed");
                String text = call.getString("body"); if (text != null && text.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) throw new Exception("Request too large");
                JSObject input = call.getObject("headers", new JSObject()); Request.Builder builder = new Request.Builder().url(url);
                // Each header must be on the allowlist, free of CR/LF and at most 32768
                // characters; Depth may only be "0" or "1".
                Iterator<String> names = input.keys(); while (names.hasNext()) { String name = names.next(), lower = name.toLowerCase(Locale.ROOT), value = input.optString(name, ""); if (!HEADERS.contains(lower) || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0 || value.length() > 32768) throw new Exception("Invalid header"); if (lower.equals("depth") && !value.equals("0") && !value.equals("1")) throw new Exception("Directory depth limit"); builder.header(name, value); }
                // The body's media type comes from "Content-Type", then "content-type", else
                // application/octet-stream.
                RequestBody body = text == null ? null : RequestBody.create(text, MediaType.parse(input.optString("Content-Type", input.optString("content-type", "application/octet-stream"))));
                // OkHttp requires a body for PUT, so a PUT without one gets an empty body.
                builder.method(method, method.equals("PUT") && body == null ? RequestBody.create("", MediaType.parse("application/octet-stream")) : body);
                // Timeout is clamped to 1000..60000 ms: 500 becomes 1000, 90000 becomes 60000, and
                // a missing value gives 30000.
                long timeout = Math.max(1000, Math.min(60000, call.getInt("timeoutMs", 30000)));
                Call created = client.newBuilder().connectTimeout(timeout, TimeUnit.MILLISECONDS).readTimeout(timeout, TimeUnit.MILLISECONDS).callTimeout(timeout, TimeUnit.MILLISECONDS).build().newCall(builder.build()); httpCall = created;
                // The Permit is compared by reference. If authorize or revoke ran after 110, the
                // Permit differs or is gone and the request stops before being sent. Otherwise the
                // call is registered so later cancels reach it.
                synchronized (permits) { if (permits.get(id) != permit) throw new Exception("Approval changed"); Set<Call> calls = active.get(id); if (calls == null) { calls = new HashSet<>(); active.put(id, calls); } calls.add(created); }
                try (Response response = created.execute()) {
                    JSObject output = new JSObject(); output.put("status", response.code()); JSObject headers = new JSObject(); for (String name : RESPONSE_HEADERS) { String value = response.header(name); if (value != null) headers.put(name, value); } output.put("headers", headers);
                    // HEAD and status 400 or higher return an empty body. A declared
                    // Content-Length over the cap fails at once, and the running byte count
                    // catches bodies with no length given.
                    ByteArrayOutputStream stream = new ByteArrayOutputStream(); if (response.body() != null && !method.equals("HEAD") && response.code() < 400) { if (response.body().contentLength() > MAX_BYTES) throw new Exception("Response too large"); try (InputStream bodyInput = response.body().byteStream()) { byte[] buffer = new byte[8192]; int count; while ((count = bodyInput.read(buffer)) != -1) { if (stream.size() + count > MAX_BYTES) throw new Exception("Response too large"); stream.write(buffer, 0, count); } } }
                    output.put("body", new String(stream.toByteArray(), StandardCharsets.UTF_8));
                    // Re-check the caller before handing back the response.
                    guard.require(call);
                    call.resolve(output);
                }
            } catch (Exception ignored) { call.reject("同步网络请求失败，请检查地址、网络与证书"); }
            finally { if (id != null && httpCall != null) synchronized (permits) { Set<Call> calls = active.get(id); if (calls != null) { calls.remove(httpCall); if (calls.isEmpty()) active.remove(id); } } }
        });
    }

    @Override
    protected void handleOnDestroy() {
        synchronized (permits) {
            // Cancels every in-flight call and clears all approvals; shutdownNow then interrupts
            // the workers and drops queued requests.
            for (Set<Call> calls : active.values()) for (Call call : calls) call.cancel();
            active.clear(); permits.clear();
        }
        executor.shutdownNow();
        super.handleOnDestroy();
    }

    /**
     * Immutable origin and base pair. Its identity is what request compares at 123.
     */
    private static final class Permit { final HttpUrl origin; final String base; Permit(HttpUrl origin, String base) { this.origin = origin; this.base = base; } }
}
