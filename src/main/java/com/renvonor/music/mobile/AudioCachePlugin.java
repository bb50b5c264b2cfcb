/*
 * Exposes a local audio cache server to JavaScript through one lazily built AudioCacheServer
 * shared by start, size and clear. start returns the server's port and token, and any failure
 * during creation or startup becomes a rejection carrying the exception message.
 */
package com.renvonor.music.mobile;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

/**
 * 本地音频缓存服务插件，缓存存放在应用缓存目录下的 {@code audio} 子目录，上限 512 MB。
 */
@CapacitorPlugin(name = "AudioCache")
public class AudioCachePlugin extends Plugin {

    /**
     * 512 × 1024 × 1024 = 536,870,912 bytes; the L suffix keeps the product in long arithmetic.
     */
    private static final long MAX_BYTES = 512 * 1024L * 1024L;

    private AudioCacheServer server;

    /**
     * Built on first use, so calling size or clear before start still gets a server rooted at the
     * cache directory's audio folder.
     */
    private AudioCacheServer server() {
        if (server == null) {
            server = new AudioCacheServer(getContext(), new File(getContext().getCacheDir(), "audio"), MAX_BYTES);
        }
        return server;
    }

    /** 启动本地缓存服务，返回端口与令牌。 */
    @PluginMethod
    public void start(PluginCall call) {
        try {
            AudioCacheServer s = server();
            int port = s.start();
            JSObject ret = new JSObject();
            ret.put("port", port);
            ret.put("token", s.token());
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("缓存服务启动失败: " + e.getMessage());
        }
    }

    @PluginMethod
    public void size(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("bytes", server().size());
        call.resolve(ret);
    }

    @PluginMethod
    public void clear(PluginCall call) {
        server().clear();
        JSObject ret = new JSObject();
        // Reports zero straight after clearing rather than measuring the directory again.
        ret.put("bytes", 0);
        call.resolve(ret);
    }
}
