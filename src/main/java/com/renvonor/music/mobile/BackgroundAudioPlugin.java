/*
 * Bridges JavaScript playback calls to MediaPlaybackService by packing call options into Intent
 * extras and starting the service with a per-call action. Events flow the other way through a
 * static listener set in load, which forwards each service action as a mediaAction event and is
 * cleared again in handleOnDestroy. Only start launches the service as a foreground service; every
 * other method uses a plain startService. Each method resolves right after sending its intent,
 * without waiting for the service to act on it.
 */
package com.renvonor.music.mobile;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BackgroundAudio")
public class BackgroundAudioPlugin extends Plugin {

    @Override
    public void load() {
        // Each action string from the service is wrapped as an object with an action field and
        // sent to JavaScript listeners.
        MediaPlaybackService.setActionListener(action -> {
            JSObject payload = new JSObject();
            payload.put("action", action);
            notifyListeners("mediaAction", payload);
        });
    }

    @PluginMethod
    public void start(PluginCall call) {
        dispatch(call, MediaPlaybackService.ACTION_START, true);
    }

    @PluginMethod
    public void update(PluginCall call) {
        dispatch(call, MediaPlaybackService.ACTION_UPDATE, false);
    }

    @PluginMethod
    public void lyrics(PluginCall call) {
        Context context = getContext();
        Intent intent = new Intent(context, MediaPlaybackService.class)
            .setAction(MediaPlaybackService.ACTION_LYRICS);
        intent.putExtra("lyrics", call.getString("payload", ""));
        context.startService(intent);
        call.resolve();
    }

    @PluginMethod
    public void progress(PluginCall call) {
        Context context = getContext();
        Intent intent = new Intent(context, MediaPlaybackService.class)
            .setAction(MediaPlaybackService.ACTION_PROGRESS);
        intent.putExtra("id", call.getString("id", ""));
        intent.putExtra("position", doubleToLong(call, "position"));
        intent.putExtra("duration", doubleToLong(call, "duration"));
        // The flag is only added when the caller supplied it, so otherwise the intent carries no
        // islandCompat extra at all rather than a false.
        if (call.hasOption("islandCompat")) {
            intent.putExtra("islandCompat", call.getBoolean("islandCompat", false));
        }
        context.startService(intent);
        call.resolve();
    }

    @PluginMethod
    public void seek(PluginCall call) {
        Context context = getContext();
        Intent intent = new Intent(context, MediaPlaybackService.class)
            .setAction(MediaPlaybackService.ACTION_SEEK);
        intent.putExtra("id", call.getString("id", ""));
        intent.putExtra("position", doubleToLong(call, "position"));
        intent.putExtra("duration", doubleToLong(call, "duration"));
        context.startService(intent);
        call.resolve();
    }

    /**
     * JavaScript numbers may arrive as doubles, so any Number is truncated toward zero with
     * longValue, e.g. 1534.8 ms becomes 1534. Otherwise getLong is tried, and a missing or null
     * value becomes 0.
     */
    private static long doubleToLong(PluginCall call, String key) {
        Object raw = call.getData().opt(key);
        if (raw instanceof Number) return ((Number) raw).longValue();
        Long value = call.getLong(key, 0L);
        return value != null ? value : 0L;
    }

    @PluginMethod
    public void diagnostics(PluginCall call) {
        JSArray entries = new JSArray();
        // Copies the service's diagnostic lines, in order, into a JSON array returned under
        // entries.
        for (String line : MediaPlaybackService.diagnosticsSnapshot()) entries.put(line);
        JSObject ret = new JSObject();
        ret.put("entries", entries);
        call.resolve(ret);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Context context = getContext();
        context.startService(new Intent(context, MediaPlaybackService.class)
            .setAction(MediaPlaybackService.ACTION_STOP));
        call.resolve();
    }

    /**
     * Shared by start and update. Both send the full metadata and playback state, with
     * pauseOnNoisy defaulting to true, playing to false, and artist, artwork and id to empty
     * strings.
     */
    private void dispatch(PluginCall call, String action, boolean foreground) {
        Context context = getContext();
        Intent intent = new Intent(context, MediaPlaybackService.class).setAction(action);
        intent.putExtra("title", call.getString("title", "澜音"));
        intent.putExtra("artist", call.getString("artist", ""));
        intent.putExtra("artwork", call.getString("artwork", ""));
        intent.putExtra("pauseOnNoisy", call.getBoolean("pauseOnNoisy", true));
        intent.putExtra("playing", call.getBoolean("playing", false));
        intent.putExtra("id", call.getString("id", ""));
        // 同时附带当前进度与时长（整数毫秒）
        intent.putExtra("position", doubleToLong(call, "position"));
        intent.putExtra("duration", doubleToLong(call, "duration"));
        if (foreground) {
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // Detaching the listener stops the service from notifying a plugin that is being
        // destroyed.
        MediaPlaybackService.setActionListener(null);
        super.handleOnDestroy();
    }
}
