package com.renvonor.music.mobile;

import org.junit.Test;

/** The start command: MainActivity under Robolectric, printing what the bridge loaded. */
public class StartApp extends AppTest {
    @Test
    public void start() {
        System.out.println("MainActivity started; bridge at " + bridge.getAppUrl());
        for (String name : PLUGINS) {
            System.out.println("plugin " + name + ": " + (bridge.getPlugin(name) != null ? "loaded" : "missing"));
        }
    }
}
