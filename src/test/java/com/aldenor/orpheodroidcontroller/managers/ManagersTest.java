/*
 * Exercises the three singleton managers that the screens read, each fed from the Samples data.
 * ThemeManager and TranslationManager are bound to the application and need init with the sample
 * application before any read. TourMLManager takes the tour as an argument on every lookup, so it
 * needs no init. Missing keys give null from theme and tour lookups, but a fixed marker string
 * from translations.
 */
package com.aldenor.orpheodroidcontroller.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.aldenor.orpheodroidcontroller.Samples;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The theme, tour lookups and translations the screens read, from the sample content. */
@RunWith(RobolectricTestRunner.class)
public class ManagersTest {

    @Test
    public void themeComesFromTheApplicationConfig() throws Exception {
        ThemeManager theme = ThemeManager.getInstance(RuntimeEnvironment.getApplication());
        theme.init(Samples.application());

        // getProperty returns the parsed value. Boxing the expected number keeps the comparison on
        // equals, so a Long or String with the same digits would fail.
        assertEquals(Integer.valueOf(-14800806), theme.getProperty("theme_nav_bar_bg_color"));
        assertEquals("http://127.0.0.1:8080/media/app_tour_bg.png", theme.getAssetUri("theme_tour_bg_image"));
        // Keys missing from the sample config give null from both lookups, with no default value.
        assertNull(theme.getProperty("theme_list_bg_color"));
        assertNull(theme.getAssetUri("theme_list_bg_image"));
        // A property added after init under this key is not readable: getProperty stays null and
        // isProperty stays false.
        theme.addProperty("site_attendance_check", "#fff");
        assertNull(theme.getProperty("site_attendance_check"));
        assertFalse(theme.isProperty("site_attendance_check"));
    }

    @Test
    public void tourLookupsFollowTheStopGraph() throws Exception {
        Tour tour = Samples.tour1();
        TourMLManager manager = TourMLManager.getInstance();

        // The tab container's next stops are its outgoing connections, five in the sample. The
        // first of them is a list tab, according to its TAB_TYPE property.
        List<Stop> tabs = manager.getNextStops(tour, manager.getStopById(tour, "t1-tabs"));
        assertEquals(5, tabs.size());
        assertEquals("list", manager.getProperty(tabs.get(0), "TAB_TYPE"));

        Stop audio = manager.getStopById(tour, "t1-stop-audio");
        assertEquals("http://127.0.0.1:8080/media/t1_audio_tone.wav", manager.getSource(tour, audio, "audio_media").getUri());
        // A usage that the stop does not have gives null rather than an exception.
        assertNull(manager.getSource(tour, audio, "video_media"));
        // The list form looks up several property names in one call. For this stop it yields 101.
        assertEquals("101", manager.getProperty(audio, Arrays.asList("poi_code", "keycode")));
        assertNull(manager.getStopById(tour, "unknown"));
    }

    @Test
    public void translationsFallBackToStringResources() throws Exception {
        TranslationManager translations = TranslationManager.getInstance(RuntimeEnvironment.getApplication());
        translations.init(Samples.application());

        // A language present in the sample application's translations is answered from them.
        assertEquals("Parcours", translations.getTranslation("fr", "title_tours"));
        assertEquals("No stop has this code.\nTry again.", translations.getTranslation("en", "stop_keyboard_invalid_message"));
        // A key that the application translations lack falls back to the app's string resources.
        assertEquals("Museum Guide", translations.getTranslation("en", "app_name"));
        // A key found nowhere gives the marker text, not null and not the key itself.
        assertEquals("MISSING TRANSLATION", translations.getTranslation("en", "no_such_key"));
    }
}
