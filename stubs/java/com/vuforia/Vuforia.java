// Stand-in for the Vuforia Engine SDK, which no registry serves (proprietary): only the members this project calls. Plain: it keeps the one update callback it is given; CameraDevice calls it for each frame.
package com.vuforia;

public final class Vuforia {

    private static UpdateCallbackInterface updateCallback;

    private Vuforia() {
    }

    public interface UpdateCallbackInterface {
        void Vuforia_onUpdate(State state);
    }

    /**
     * Replaces the callback; null removes it.
     */
    public static void registerCallback(UpdateCallbackInterface callback) {
        updateCallback = callback;
    }

    static UpdateCallbackInterface getCallback() {
        return updateCallback;
    }
}
