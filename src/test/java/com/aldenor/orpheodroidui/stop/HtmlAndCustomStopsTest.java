/*
 * Checks stop screens that render through StopHTMLActivity, and custom stops that start another
 * screen. Each is opened with OtherStops.open or by clicking a list row. No web engine runs on the
 * host, so WebView content is read from Robolectric's shadow: the last loadDataWithBaseURL data or
 * the last loaded URL. Screens that a screen starts are taken from SampleTour.next, or from the
 * application's next started intent when the test builds that screen itself.
 */
package com.aldenor.orpheodroidui.stop;

import static com.aldenor.orpheodroidui.SampleTour.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.SampleTour;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;
import com.aldenor.orpheodroidui.stop.html.StopHTMLActivity;
import com.aldenor.orpheodroidui.stop.unity.StopUnityActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The HTML and URL stops and an audio stop's description, and the custom stops (Unity scene, user manual, language change), opened from the list. */
@RunWith(RobolectricTestRunner.class)
public class HtmlAndCustomStopsTest {
    /**
     * The SampleTour rule prepares the sample tour for each test. JUnit needs the field to be
     * public.
     */
    @Rule
    public SampleTour sample = new SampleTour();

    @Test
    public void htmlStopShowsItsDescriptionOnItsColourOverTheThemeBackground() throws Exception {
        StopHTMLActivity html = OtherStops.open(sample, "History");
        WebView web = (WebView) html.findViewById(R.id.stop_html_webview);
        // The description is wrapped in a full page, so only its body is matched with contains.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<body><h2>History</h2><p>Built in 1850.</p></body>"));
        // The WebView background colour is set from the stop. The background image view gets a
        // drawable from the theme backgrounds that OtherStops.open downloads.
        assertEquals(-16777088, shadowOf(web).getBackgroundColor());
        assertNotNull(((ImageView) html.findViewById(R.id.stop_html_background_imageview)).getDrawable());
        // This title carries a prefix before the stop title, while the URL stop below shows its
        // bare title.
        assertEquals("203 - History", title(html));
        // The custom action bar's back icon finishes the screen.
        html.findViewById(R.id.actionbar_custom_view_back_icon).performClick();
        assertTrue(html.isFinishing());
    }

    @Test
    public void urlStopLoadsItsPage() throws Exception {
        StopHTMLActivity url = OtherStops.open(sample, "Web site");
        // A URL stop loads its address directly instead of loading data.
        assertEquals("http://museum.example/visit.html", shadowOf((WebView) url.findViewById(R.id.stop_html_webview)).getLastLoadedUrl());
        assertEquals("Web site", title(url));
    }

    @Test
    public void audioStopOpensItsDescriptionInTheHtmlScreen() throws Exception {
        // Every media source reports a 1000 ms duration and no preparation delay, so the audio
        // screen's player can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Clicks the first row of the list in the tour that sample.open() opens.
        shadowOf((ListView) sample.open().findViewById(R.id.list_listview)).performItemClick(0);
        ActivityController<? extends Activity> audio = SampleTour.next();
        idle(500);
        audio.get().findViewById(R.id.mediacontroller_description).performClick();
        // The click only records the started intent. The test reads it here and builds the HTML
        // screen from it further down.
        Intent description = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        audio.pause().stop().destroy(); // ends its image poller, which holds the AsyncTask queue the downloads use
        // The description screen gets the audio stop's id in the "stop" extra.
        assertEquals("t1-stop-audio", description.getStringExtra("stop"));
        StopHTMLActivity html = (StopHTMLActivity) Robolectric.buildActivity(StopHTMLActivity.class, description).setup().get();
        assertEquals("A tone", title(html));
        assertTrue(shadowOf((WebView) html.findViewById(R.id.stop_html_webview)).getLastLoadDataWithBaseURL().data.contains("One second of a 440 Hz tone."));
    }

    @Test
    public void userManualOpensInTheHtmlScreen() throws Exception {
        Activity manual = OtherStops.open(sample, "Help");
        // The help stop finishes at once after starting the HTML screen, which SampleTour.next
        // returns.
        assertTrue(manual.isFinishing());
        StopHTMLActivity html = (StopHTMLActivity) SampleTour.next().get();
        assertEquals("User manual", title(html));
        String page = shadowOf((WebView) html.findViewById(R.id.stop_html_webview)).getLastLoadDataWithBaseURL().data;
        // The page is passed as the failure message, so a failing run shows what was loaded.
        assertTrue(page, page.contains("<h2>User manual</h2>"));
    }

    @Test
    public void unityStopHandsTheSceneItsPoiName() throws Exception {
        StopUnityActivity unity = OtherStops.open(sample, "Crater scene");
        // The first child of the content view is the player view. Its first child is the TextView
        // the test reads.
        View player = ((ViewGroup) unity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Crater scene", ((TextView) ((ViewGroup) player).getChildAt(0)).getText().toString());
    }

    @Test
    public void languageStopReopensTheLanguageScreen() throws Exception {
        // The language stop starts LanguagesActivity with "languages_force_display" set to true
        // and finishes the menu.
        Activity languages = OtherStops.open(sample, "Language");
        assertTrue(languages instanceof LanguagesActivity);
        assertTrue(languages.getIntent().getBooleanExtra("languages_force_display", false));
        assertTrue(sample.menu.get().isFinishing());
    }

    /**
     * Reads the custom action bar title.
     */
    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.actionbar_custom_view_title)).getText().toString();
    }
}
