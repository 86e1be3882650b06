/*
 * Checks the language screen through the Flow rule, which can edit the sample application's XML
 * before screens open, build each screen on the way from the QR screen, and hand back the intent
 * each screen starts next. The first test gives the English entry a flag URI and then checks the
 * rows, the flags, the locale switch a pick makes and the back icon. The two tests run with the
 * mcc998 qualifier pick resources under that configuration, which they treat as a build that
 * remembers the pick or skips the list when only one language is left. Each edit comes before the
 * screens that should show it.
 */
package com.aldenor.orpheodroidui.languages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.Samples;
import com.aldenor.orpheodroidui.BootActivity;
import com.aldenor.orpheodroidui.Flow;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.tours.ToursActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

/** The language screen, reached from the QR screen. */
@RunWith(RobolectricTestRunner.class)
public class LanguagesTest {
    /**
     * Path of the sample application's file that Flow.edit rewrites, built from the controller
     * samples' application id.
     */
    private static final String APP = "app/" + Samples.APPLICATION_ID + ".xml";

    @Rule
    public final Flow flow = new Flow();

    /** A row per language (flag from its URI, else drawable flag_<lang>; name); a pick switches the locale and opens the tours; back is the QR screen. */
    @Test
    public void rowsPickAndBack() throws Exception {
        // Only the English row gets a flag URI, pointing at a sample image on the flow's server,
        // so row 0 loads that image while row 1 keeps its flag_fr drawable.
        flow.edit(APP, "<Language lang=\"en\">", "<Language lang=\"en\" uri=\"" + flow.base() + "media/tour1_cover.png\">");
        Activity languages = flow.languages();
        ListView list = (ListView) languages.findViewById(R.id.languages_list);
        assertEquals(2, list.getChildCount());
        assertEquals("Français", ((TextView) list.getChildAt(1).findViewById(R.id.languages_item_text)).getText().toString());
        assertEquals(R.drawable.flag_fr, shadowOf(flag(list, 1)).getCreatedFromResId());
        assertNotNull(flag(list, 0));
        // The English flag comes from the URI, so its drawable was not created from the flag_en
        // resource.
        assertNotEquals(R.drawable.flag_en, shadowOf(flag(list, 0)).getCreatedFromResId());

        // Position 1 with id 0: the item listener gets the French row as if it had been tapped.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent tours = flow.next(languages);
        assertEquals(ToursActivity.class.getName(), tours.getComponent().getClassName());
        assertEquals("fr", tours.getStringExtra(LanguagesActivity.EXTRA_LANGUAGE));
        // The pick changes three things at once: the application's language object, the JVM
        // default locale and the resources' configuration.
        assertEquals("fr", ((OrpheoApplication) flow.app).getLanguage().getLang());
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals("fr", flow.app.getResources().getConfiguration().locale.getLanguage());

        // A fresh language screen is built to see whether the pick was remembered; with the
        // default qualifiers it starts nothing.
        languages = Robolectric.buildActivity(LanguagesActivity.class).setup().get();
        assertNull(flow.next()); // the choice is not saved on this build
        languages.findViewById(R.id.actionbar_custom_view_back_icon).performClick();
        Intent boot = flow.next(languages);
        assertEquals(BootActivity.class.getName(), boot.getComponent().getClassName());
        assertTrue(boot.getBooleanExtra("FORCE_SHOW_QRCODE", false));
    }

    /**
     * Reads the flag of a row that is a child of the list, so only rows laid out on screen can be
     * read.
     */
    private static Drawable flag(ListView list, int row) {
        return ((ImageView) list.getChildAt(row).findViewById(R.id.languages_item_image)).getDrawable();
    }

    /** A build that saves the choice: the next visit goes straight on with the saved language. */
    @Test
    @Config(qualifiers = "mcc998")
    public void savedChoiceIsUsedAgain() throws Exception {
        Activity languages = flow.languages();
        ListView list = (ListView) languages.findViewById(R.id.languages_list);
        list.performItemClick(list.getChildAt(1), 1, 0);
        // Takes the tours intent so the next check sees only what the second screen starts.
        flow.next(languages);

        languages = Robolectric.buildActivity(LanguagesActivity.class).setup().get();
        // On the second visit the screen starts the tours with the saved "fr" and finishes itself,
        // with no tap.
        assertEquals("fr", flow.next(languages).getStringExtra(LanguagesActivity.EXTRA_LANGUAGE));
        assertTrue(languages.isFinishing());
    }

    /** A build that auto-selects: an application with one language opens its tours once, without the list. */
    @Test
    @Config(qualifiers = "mcc998")
    public void oneLanguageIsChosenAlone() throws Exception {
        // Removing the French element leaves English as the only language.
        flow.edit(APP, "<Language lang=\"fr\">Français</Language>", "");
        // Reads from the inside out: the QR screen, a scan on it, the intent the scan starts, that
        // screen opened, and the intent the opened screen starts straight away.
        Intent tours = flow.next(flow.open(flow.next(flow.scan(flow.qr()))));
        assertEquals("en", tours.getStringExtra(LanguagesActivity.EXTRA_LANGUAGE));
        // Nothing else is started, so the tours open only once.
        assertNull(flow.next());
    }
}
