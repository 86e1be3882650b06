// Stand-in for the Vuforia Engine SDK, which no registry serves (proprietary): only the members this project calls. Plain: one image target seen in a camera frame.
package com.vuforia;

public class TrackableResult {

    private final Trackable trackable;

    TrackableResult(Trackable trackable) {
        this.trackable = trackable;
    }

    public Trackable getTrackable() {
        return trackable;
    }
}
