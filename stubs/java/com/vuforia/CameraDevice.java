// Stand-in for the Vuforia Engine SDK, which no registry serves (proprietary): only the members this project calls. Plain: no camera is opened; while started, the image targets shown to it (show) make one frame whose State lists them, handed to the Vuforia update callback on the calling thread.
package com.vuforia;

public final class CameraDevice {

    private static CameraDevice instance;

    private boolean started = false;

    private CameraDevice() {
    }

    public static synchronized CameraDevice getInstance() {
        if (instance == null) {
            instance = new CameraDevice();
        }
        return instance;
    }

    public boolean start() {
        started = true;
        return true;
    }

    public boolean stop() {
        started = false;
        return true;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Puts the named image targets in front of the camera: nothing is seen while it is stopped.
     */
    public void show(String... targetNames) {
        Vuforia.UpdateCallbackInterface callback = Vuforia.getCallback();
        if (started && callback != null) {
            callback.Vuforia_onUpdate(new State(targetNames));
        }
    }
}
