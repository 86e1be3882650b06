// Stand-in for the Vuforia Engine SDK, which no registry serves (proprietary): only the members this project calls. Plain: the image targets seen in one camera frame.
package com.vuforia;

import java.util.ArrayList;
import java.util.List;

public class State {

    private final List<TrackableResult> trackableResults = new ArrayList<>();

    State(String... targetNames) {
        for (String name : targetNames) {
            trackableResults.add(new TrackableResult(new Trackable(name)));
        }
    }

    public int getNumTrackableResults() {
        return trackableResults.size();
    }

    public TrackableResult getTrackableResult(int index) {
        return trackableResults.get(index);
    }
}
