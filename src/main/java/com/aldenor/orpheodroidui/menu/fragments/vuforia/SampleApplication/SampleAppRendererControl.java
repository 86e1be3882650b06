package com.aldenor.orpheodroidui.menu.fragments.vuforia.SampleApplication;

import com.vuforia.State;

/**
 * Sample application renderer control interface.
 */
public interface SampleAppRendererControl {
    /**
     * Render frame to the screen.
     *
     * @param state       the state object
     * @param projectionMatrix  the projection matrix
     */
    void renderFrame(State state, float[] projectionMatrix);
}
