package com.aldenor.orpheodroidcontroller;

import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

import org.simpleframework.xml.core.Persister;

import java.io.File;

/** The sample content of the content-server stand-in, parsed as the app parses what it downloads. */
public final class Samples {
    public static final File CONTENT = new File("stubs/content");
    public static final String APPLICATION_ID = "11111111-aaaa-4aaa-8aaa-000000000001";
    public static final String TOUR1_ID = "22222222-bbbb-4bbb-8bbb-000000000001";

    public static Application application() throws Exception {
        return new Persister().read(Application.class, new File(CONTENT, "app/" + APPLICATION_ID + ".xml"), false);
    }

    public static Tour tour1() throws Exception {
        return new Persister().read(Tour.class, new File(CONTENT, "tours/tour1.xml"), false);
    }

    public static Stop stop(Tour tour, String id) {
        for (Stop stop : tour.getStopList()) {
            if (stop.getId().equals(id)) return stop;
        }
        throw new AssertionError("no stop " + id);
    }
}
