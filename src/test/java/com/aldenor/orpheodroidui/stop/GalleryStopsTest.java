/*
 * Opens the slideshow and flip-images stops from the other-stops sample tour through
 * OtherStops.open, which clicks the list row with the given title and returns the screen it
 * started. The tests then drive those screens with clicks and with the synthetic touches of
 * OtherStops.swipe. idle advances the main looper so page changes, animations and image loads
 * finish before each assertion. The last test builds an ImageAdapter on a blank activity and
 * checks how it handles a recycled row view.
 */
package com.aldenor.orpheodroidui.stop;

import static com.aldenor.orpheodroidui.SampleTour.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.SampleTour;
import com.aldenor.orpheodroidui.stop.flip.StopFlipImagesActivity;
import com.aldenor.orpheodroidui.stop.slideshow.StopSlideShowActivity;
import com.aldenor.orpheodroidutils.slideshow.ImageAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The slideshow and the flip images, opened from the list of the sample tour of the other stops. */
@RunWith(RobolectricTestRunner.class)
public class GalleryStopsTest {
    /**
     * The SampleTour rule prepares the sample tour for each test. JUnit needs the field to be
     * public.
     */
    @Rule
    public SampleTour sample = new SampleTour();

    @Test
    public void slideshowPagesItsImagesWithArrowsBubblesAndEachImageDescription() throws Exception {
        // open's type parameter is inferred from the variable. The cast fails if the row starts a
        // different screen.
        StopSlideShowActivity show = OtherStops.open(sample, "Three colours");
        idle(500);
        assertEquals("Three colours", text(show, R.id.actionbar_custom_view_title));
        assertNotNull(((ImageView) show.findViewById(R.id.stop_slideshow_background_imageview)).getDrawable());
        ViewPager pager = (ViewPager) show.findViewById(R.id.stop_slideshow_viewpager);
        // One page and one indicator bubble per image: three of each.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((ViewGroup) show.findViewById(R.id.stop_slideshow_indicator)).getChildCount());
        View left = show.findViewById(R.id.stop_slideshow_arrow_left), right = show.findViewById(R.id.stop_slideshow_arrow_right);
        assertEquals(View.VISIBLE, right.getVisibility());
        // On the first page the right arrow shows and the left arrow is disabled.
        assertFalse(left.isEnabled());
        // The first page's text holds three newline-separated lines. Later pages show only "Green"
        // or only "A blue square", so the text carries just the lines each image has.
        assertEquals("Red\nA red square\nMuseum", text(show, R.id.stop_slideshow_sliding_content_textview));
        View panel = show.findViewById(R.id.stop_slideshow_sliding_content);
        assertEquals(-872415232, ((ColorDrawable) panel.getBackground()).getColor());

        // Each click on the right arrow moves one page. After two clicks the pager is at the last
        // index, 2, where right is disabled and left enabled.
        right.performClick();
        idle(500);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Green", text(show, R.id.stop_slideshow_sliding_content_textview));
        right.performClick();
        idle(500);
        assertEquals("A blue square", text(show, R.id.stop_slideshow_sliding_content_textview));
        assertFalse(right.isEnabled());
        assertTrue(left.isEnabled());

        // The image view inside the pager's first child. swipe with equal start and end x is a
        // tap.
        View image = pager.getChildAt(0).findViewById(R.id.image_imageview);
        OtherStops.swipe(image, 100, 100); // a tap on an image hides the description, a second one shows it
        assertEquals(View.INVISIBLE, panel.getVisibility());
        OtherStops.swipe(image, 100, 100);
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void aFlingFlipsOneImageIntoTheOther() throws Exception {
        StopFlipImagesActivity flip = OtherStops.open(sample, "Before and after");
        idle(500);
        ImageView first = (ImageView) flip.findViewById(R.id.stop_flip_images_image_1);
        ImageView second = (ImageView) flip.findViewById(R.id.stop_flip_images_image_2);
        assertNotNull(first.getDrawable());
        assertNotNull(second.getDrawable());
        assertEquals("Before", text(flip, R.id.stop_flip_images_sliding_content_textview));

        // A move from x 50 to 300 within 50 ms counts as a fling. idle(1000) lets the flip finish.
        OtherStops.swipe(first, 50, 300);
        idle(1000);
        // After the flip the first image is gone, the second shows, and the text switches to
        // "After".
        assertEquals(View.GONE, first.getVisibility());
        assertEquals(View.VISIBLE, second.getVisibility());
        assertEquals("After", text(flip, R.id.stop_flip_images_sliding_content_textview));
    }

    @Test
    public void aRecycledImageRowHidesItsOwnProgressBar() {
        // A blank activity only supplies the context and the parent list for inflating rows.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap loading = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), image = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        ImageAdapter adapter = new ImageAdapter(activity, Arrays.asList(loading, image));
        ListView list = new ListView(activity);
        // A new row built for position 0 starts with its progress bar visible.
        View row = adapter.getView(0, null, list);
        // Position 1 is first built into a fresh view. Then row is reused for position 1, so the
        // check is on the recycled view's own progress bar.
        adapter.getView(1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.image_progressbar).getVisibility());
        adapter.getView(1, row, list); // the first row shows the loaded image
        assertEquals(View.GONE, row.findViewById(R.id.image_progressbar).getVisibility());
    }

    /**
     * Reads the text of the TextView with the given id.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
