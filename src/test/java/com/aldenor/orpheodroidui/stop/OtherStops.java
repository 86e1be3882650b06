package com.aldenor.orpheodroidui.stop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.aldenor.orpheodroidcontroller.Samples;
import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.download.tourml.DataDownloadTourML;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.SampleTour;
import com.aldenor.orpheodroidui.menu.MenuActivity;

/** The sample tour of the other stop screens (stubs/content/tours/stops.xml): its stops open from the menu's list tab. */
public final class OtherStops {
    public static final String PATH = "tours/stops.xml";
    public static final String ID = "33333333-ffff-4fff-8fff-000000000001";

    /**
     * Downloads the tour and the application's assets (the theme backgrounds, as LoadingActivity does), opens the
     * menu, clicks the list row titled title and returns the screen it started.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(SampleTour sample, String title) throws Exception {
        MenuActivity menu = sample.open(PATH, ID);
        final boolean[] done = {false};
        new DataDownloadTourML().downloadAssetsApplication(menu, Samples.application(), new DataFilesPersistence(menu), new DownloadHandler() {
            @Override
            public void onDownloadedAssetsTask() {
                done[0] = true;
            }
        });
        SampleTour.await(() -> done[0] ? true : null);
        ListView list = (ListView) menu.findViewById(R.id.list_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Stop) list.getAdapter().getItem(i)).getTitle().equals(title)) {
                shadowOf(list).performItemClick(i);
                return (T) SampleTour.next().get();
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** A finger moved from x0 to x1 in 50 ms (a tap when they are equal), as the touch screen reports it. */
    public static void swipe(View view, float x0, float x1) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 25, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x1, 100, 0));
    }
}
