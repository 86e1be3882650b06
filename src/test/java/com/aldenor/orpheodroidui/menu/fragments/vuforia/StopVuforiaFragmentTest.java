package com.aldenor.orpheodroidui.menu.fragments.vuforia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TabHost;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.SampleTour;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.trigger.TriggersTest;
import com.vuforia.CameraDevice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Camera tab of the triggers tour on the Vuforia stand-in: loading until the camera runs, then a recognised target opens its stop. */
@RunWith(RobolectricTestRunner.class)
public class StopVuforiaFragmentTest {

    @Rule
    public SampleTour sample = new SampleTour();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void recognisedTargetOpensItsStopOnce() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MenuActivity menu = sample.open(TriggersTest.TOUR, TriggersTest.TOUR_ID);
        View loading = menu.findViewById(R.id.stop_vuforia_loading_container);
        assertEquals(View.VISIBLE, loading.getVisibility());
        CameraDevice.getInstance().show("201");
        SampleTour.idle(10);
        assertNull(opened()); // the camera runs only on its tab

        ((TabHost) menu.findViewById(R.id.menu_tabhost)).setCurrentTab(1); // the Camera tab
        SampleTour.idle(500);
        assertEquals(View.GONE, loading.getVisibility());
        CameraDevice.getInstance().show("unknown");
        SampleTour.idle(10);
        assertNull(opened());
        CameraDevice.getInstance().show("201"); // a keycode
        SampleTour.idle(10);
        assertEquals("tr-stop-gps", opened());
        CameraDevice.getInstance().show("tr-stop-ble");
        SampleTour.idle(10);
        assertNull(opened()); // one stop per visit of the tab

        sample.menu.pause().resume(); // back on the tab
        CameraDevice.getInstance().show("tr-stop-ble"); // a stop id
        SampleTour.idle(10);
        assertEquals("tr-stop-ble", opened());
        sample.menu.pause().stop();
        SampleTour.idle(10);
        assertEquals(View.VISIBLE, loading.getVisibility());
        sample.menu.destroy();
    }

    private String opened() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getStringExtra("stop");
    }
}
