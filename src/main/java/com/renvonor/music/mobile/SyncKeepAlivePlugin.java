/*
 * Lets the main frame start, stop and query the foreground keep-alive service for sync. Every
 * method first passes the shared guard; a rejected caller gets an error and nothing else runs.
 */
package com.renvonor.music.mobile;

import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SyncKeepAlive")
public class SyncKeepAlivePlugin extends Plugin {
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
     * Rejects the call itself when the guard throws, so callers only need to return on false.
     */
    private boolean require(PluginCall call) {
        try { guard.require(call); return true; }
        catch (Exception ignored) { call.reject("后台同步保活仅允许应用主框架调用"); return false; }
    }

    @PluginMethod
    public void start(PluginCall call) {
        if (!require(call)) return;
        try {
            // Starts the service in the foreground; the service meets that contract by calling
            // startForeground in onStartCommand.
            ContextCompat.startForegroundService(getContext(), new Intent(getContext(), SyncKeepAliveService.class));
            call.resolve();
        } catch (Exception ignored) { call.reject("无法启动后台同步保活服务"); }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        if (!require(call)) return;
        try {
            getContext().stopService(new Intent(getContext(), SyncKeepAliveService.class));
            call.resolve();
        } catch (Exception ignored) { call.reject("无法停止后台同步保活服务"); }
    }

    @PluginMethod
    public void status(PluginCall call) {
        if (!require(call)) return;
        // Reads the static flag that the service sets in onCreate and clears in onDestroy.
        call.resolve(new JSObject().put("running", SyncKeepAliveService.isRunning()));
    }
}
