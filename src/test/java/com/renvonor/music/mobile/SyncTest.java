/*
 * Tests the SyncHttp and SyncKeepAlive plugins through the bridge. Each test first calls
 * initialize and reads a 64-hex-digit capability from the page's scripts, then passes that key
 * with every privileged call. The HTTP test authorizes one origin and base path, checks which
 * requests get through, and checks that revoke ends access. The other tests show that a wrong key,
 * a missing key or a foreign main frame is refused, and that the keep-alive service starts and
 * stops on request.
 */
package com.renvonor.music.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;

public class SyncTest extends AppTest {
    /** initialize, then the capability as the page reads it from the script the guard injected. */
    private String capability(String plugin) throws Exception {
        ok(plugin, "initialize", "{}");
        // Matches ',v="' followed by exactly 64 lowercase hex digits anywhere in the scripts
        // joined by newlines; assertTrue fails the test when initialize injected no such value.
        Matcher matcher = Pattern.compile(",v=\"([0-9a-f]{64})\"").matcher(String.join("\n", Page.scripts));
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    private String authorize(String capability, String origin) throws Exception {
        return "{'capability':'" + capability + "','connectionId':'c1','origin':'" + origin
            + "','basePath':'/dav/','confirmed':true,'allowInsecureHttp':true}";
    }

    private String request(String capability, String url, String method, String headers) {
        return "{'capability':'" + capability + "','connectionId':'c1','url':'" + url + "','method':'" + method
            + "','headers':" + headers + "}";
    }

    @Test
    public void syncHttpRequestsStayInsideTheApprovedScope() throws Exception {
        String key = capability("SyncHttp");
        String dav = serve("/dav/", 207, "<multistatus/>".getBytes());
        // Drops the trailing "dav/" (four characters), so a served URL ending in "/dav/" becomes
        // its origin with one trailing slash.
        String origin = dav.substring(0, dav.length() - 4);
        // The body is one byte over 5 MiB, and the GET to it further down is expected to be
        // refused.
        serve("/dav/big", 200, new byte[5 * 1024 * 1024 + 1]);
        serve("/dav/moved", 302, "/elsewhere".getBytes());
        // String.replace changes every "true," but only 'confirmed':true, is followed by a comma,
        // so just confirmed becomes false and authorize must fail.
        rejected("SyncHttp", "authorize", authorize(key, origin).replace("true,", "false,"));
        ok("SyncHttp", "authorize", authorize(key, origin));

        JSONObject listing = ok("SyncHttp", "request", request(key, dav + "a/", "PROPFIND", "{'Depth':'1'}"));
        assertEquals("207 <multistatus/>", listing.getInt("status") + " " + listing.getString("body"));
        // Each recorded entry holds the method, path and Depth header the server saw.
        assertEquals("[PROPFIND /dav/a/ 1]", requests.toString());
        // The 302 comes back as the status instead of being followed.
        assertEquals(302, ok("SyncHttp", "request", request(key, dav + "moved", "GET", "{}")).getInt("status"));
        // DELETE is accepted for this test-file name but refused for the ordinary name on the next
        // line.
        ok("SyncHttp", "request", request(key, dav + ".ceru-test-1.txt", "DELETE", "{}"));
        rejected("SyncHttp", "request", request(key, dav + "a.txt", "DELETE", "{}"));
        rejected("SyncHttp", "request", request(key, dav, "PROPFIND", "{'Depth':'infinity'}"));
        rejected("SyncHttp", "request", request(key, dav, "GET", "{'X-Other':'1'}"));
        rejected("SyncHttp", "request", request(key, dav, "POST", "{}"));
        rejected("SyncHttp", "request", request(key, origin + "other/", "GET", "{}"));
        rejected("SyncHttp", "request", request(key, dav + "big", "GET", "{}"));
        // The three accepted calls plus one rejected call account for the four recorded requests.
        assertEquals(4, requests.size());

        ok("SyncHttp", "revoke", "{'capability':'" + key + "','connectionId':'c1'}");
        // The same key that worked before revoke must now be refused.
        rejected("SyncHttp", "request", request(key, dav, "GET", "{}"));
    }

    @Test
    public void privilegedCallsNeedTheCapabilityFromTheTrustedFrame() throws Exception {
        String key = capability("SyncHttp");
        String origin = serve("/dav/", 200, new byte[0]).replace("dav/", "");
        rejected("SyncHttp", "authorize", authorize("", origin));
        // Replaces every copy of the key's first character with another letter, e.g. a key
        // starting "3f" has all its '3's turned into 'a', so the key no longer matches.
        rejected("SyncHttp", "authorize", authorize(key.replace(key.charAt(0), key.charAt(0) == 'a' ? 'b' : 'a'), origin));
        rejected("SyncKeepAlive", "status", "{}");
        // Navigating away from the app's page means the next calls come from an untrusted main
        // frame, so even a once-valid key is refused.
        bridge.getWebView().loadUrl("https://example.org/");
        assertEquals("安全能力只允许受信任应用主框架", rejected("SyncHttp", "initialize", "{}"));
        rejected("SyncHttp", "authorize", authorize(key, origin));
    }

    @Test
    public void syncKeepAliveRunsTheForegroundServiceUntilStopped() throws Exception {
        String key = "{'capability':'" + capability("SyncKeepAlive") + "'}";
        ok("SyncKeepAlive", "start", key);
        SyncKeepAliveService service = deliver(SyncKeepAliveService.class);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("WebDAV 自动同步已启用", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(ok("SyncKeepAlive", "status", key).getBoolean("running"));
        ok("SyncKeepAlive", "stop", key);
        // Once stopped, the test expects no further service instance to be delivered.
        assertNull(deliver(SyncKeepAliveService.class));
        assertFalse(ok("SyncKeepAlive", "status", key).getBoolean("running"));
    }
}
