package com.renvonor.music.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.graphics.Color;

import androidx.core.view.WindowCompat;

import org.junit.Test;

public class SystemBarsTest extends AppTest {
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
        uiMode(Configuration.UI_MODE_NIGHT_NO, Configuration.ORIENTATION_LANDSCAPE);
        uiMode(Configuration.UI_MODE_NIGHT_YES, Configuration.ORIENTATION_LANDSCAPE);
        assertTrue(ok("SystemBars", "getTheme", "{}").getBoolean("dark"));
        uiMode(Configuration.UI_MODE_NIGHT_YES, Configuration.ORIENTATION_PORTRAIT);
        uiMode(Configuration.UI_MODE_NIGHT_NO, Configuration.ORIENTATION_PORTRAIT);
        assertEquals("[true, false]", events(listener, "dark").toString());
    }

    @Test
    public void getInsetsAnswersWithoutSystemBarsOverTheWebView() throws Exception {
        assertEquals("{\"top\":0,\"bottom\":0}", ok("SystemBars", "getInsets", "{}").toString());
    }

    @Test
    public void setNavigationBarColoursTheBarAndRejectsABadColour() throws Exception {
        ok("SystemBars", "setNavigationBar", "{'color':'#112233','darkIcons':false}");
        assertEquals(Color.parseColor("#112233"), activity.getWindow().getNavigationBarColor());
        assertFalse(WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
            .isAppearanceLightNavigationBars());
        ok("SystemBars", "setNavigationBar", "{'color':'white'}");
        assertTrue(WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
            .isAppearanceLightNavigationBars());
        assertEquals("Invalid color: #12", rejected("SystemBars", "setNavigationBar", "{'color':'#12'}"));
    }
}
