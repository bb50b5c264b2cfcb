/*
 * Tests the SystemBars plugin under Robolectric. Night-mode configuration changes drive getTheme
 * and the themeChanged event. A shadowed ViewRootImpl supplies fixed insets for getInsets, and
 * setNavigationBar is checked against the window's bar colour and icon appearance.
 */
package com.renvonor.music.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.graphics.Color;

import android.graphics.Insets;
import android.view.WindowInsets;

import androidx.core.view.WindowCompat;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewRootImpl;

public class SystemBarsTest extends AppTest {
    /**
     * Copies the current configuration, sets the night flag and orientation, then sends it to both
     * the activity controller and the application; idle then runs anything they posted.
     */
    private void uiMode(int night, int orientation) {
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.uiMode = Configuration.UI_MODE_TYPE_NORMAL | night;
        config.orientation = orientation;
        controller.configurationChange(config);
        app.onConfigurationChanged(config);
        idle();
    }

    @Test
    public void getThemeFollowsNightModeAndThemeChangedFiresOnlyOnASwitch() throws Exception {
        String listener = listen("SystemBars", "themeChanged");
        assertFalse(ok("SystemBars", "getTheme", "{}").getBoolean("dark"));
        // The app already starts light, so this change alone must not fire themeChanged.
        uiMode(Configuration.UI_MODE_NIGHT_NO, Configuration.ORIENTATION_LANDSCAPE);
        uiMode(Configuration.UI_MODE_NIGHT_YES, Configuration.ORIENTATION_LANDSCAPE);
        assertTrue(ok("SystemBars", "getTheme", "{}").getBoolean("dark"));
        // Only the orientation changes here, so no event fires; the two switches give the expected
        // [true, false].
        uiMode(Configuration.UI_MODE_NIGHT_YES, Configuration.ORIENTATION_PORTRAIT);
        uiMode(Configuration.UI_MODE_NIGHT_NO, Configuration.ORIENTATION_PORTRAIT);
        assertEquals("[true, false]", events(listener, "dark").toString());
    }

    /** The window manager's insets: a 72 px status bar and a 126 px navigation bar. */
    @Implements(className = "android.view.ViewRootImpl", isInAndroidSdk = false)
    public static class SystemBars extends ShadowViewRootImpl {
        /**
         * Returns the same fixed insets whatever forceConstruct is.
         */
        @Implementation
        protected WindowInsets getWindowInsets(boolean forceConstruct) {
            return new WindowInsets.Builder().setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 72, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 126)).build();
        }
    }

    @Test
    @Config(qualifiers = "xxhdpi", shadows = SystemBars.class)
    public void getInsetsReportsTheStatusBarInDp() throws Exception {
        // Robolectric's WebView measures no height, so only the status bar's 72 px at density 3 count.
        assertEquals("{\"top\":24,\"bottom\":0}", ok("SystemBars", "getInsets", "{}").toString());
    }

    @Test
    public void setNavigationBarColoursTheBarAndRejectsABadColour() throws Exception {
        ok("SystemBars", "setNavigationBar", "{'color':'#112233','darkIcons':false}");
        assertEquals(Color.parseColor("#112233"), activity.getWindow().getNavigationBarColor());
        assertFalse(WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
            .isAppearanceLightNavigationBars());
        // With no darkIcons given, a white bar is expected to get the light-bar appearance.
        ok("SystemBars", "setNavigationBar", "{'color':'white'}");
        assertTrue(WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
            .isAppearanceLightNavigationBars());
        // A three-character hex string is not a valid colour, so the call is rejected with this
        // message.
        assertEquals("Invalid color: #12", rejected("SystemBars", "setNavigationBar", "{'color':'#12'}"));
    }
}
