/*
 * Runs the Vuforia camera while this menu tab is current and opens the stop that matches the first
 * target seen. refresh, called from onResume or by the menu, asks for the camera permission if
 * needed and otherwise starts the camera. onStop calls clear, which stops the camera, unregisters
 * the frame callback and shows the loading container again. Each frame reaches Vuforia_onUpdate,
 * which hands the target name to the UI thread, and openingPoi keeps a target from opening its
 * stop again until the next refresh.
 */
package com.aldenor.orpheodroidui.menu.fragments.vuforia;

import android.Manifest;
import android.content.pm.PackageManager;
import android.opengl.Matrix;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActionBar;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.MenuFragment;
import com.aldenor.orpheodroidui.menu.fragments.vuforia.SampleApplication.SampleAppRendererControl;
import com.aldenor.orpheodroidui.menu.fragments.vuforia.SampleApplication.utils.LoadingDialogHandler;
import com.vuforia.CameraDevice;
import com.vuforia.State;
import com.vuforia.Vuforia;

/**
 * Camera tab recognising image targets. A target is named after its stop: a numeric name is the
 * stop's keycode, any other name the stop id. The loading container shows until the camera runs.
 */
public class StopVuforiaFragment extends MenuFragment implements IMenuActionBar, SampleAppRendererControl, Vuforia.UpdateCallbackInterface {

    /**
     * Request code matched in onRequestPermissionsResult; if the permission is refused, the
     * loading container stays shown.
     */
    private final int MY_PERMISSIONS_REQUEST_CAMERA = 1246;
    private LoadingDialogHandler loadingDialogHandler;
    /**
     * A 4x4 matrix as android.opengl.Matrix expects, 16 floats.
     */
    private float[] projectionMatrix = new float[16];
    /**
     * Set once a recognised target has opened its stop, so a target kept in front of the camera
     * opens it once. refresh() clears it.
     */
    private boolean openingPoi = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View layout = inflater.inflate(R.layout.stop_vuforia, container, false);

        loadingDialogHandler = new LoadingDialogHandler(mParentActivity);
        loadingDialogHandler.mLoadingDialogContainer = layout.findViewById(R.id.stop_vuforia_loading_container);
        // The container shows from the start, and only a successful camera start hides it.
        loadingDialogHandler.sendEmptyMessage(LoadingDialogHandler.SHOW_LOADING_DIALOG);

        // Nothing is drawn over the camera image, so the projection stays the identity.
        Matrix.setIdentityM(projectionMatrix, 0);

        updateActionBar();
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A tab resumed in the background does not open the camera.
        if (((MenuActivity) mParentActivity).isCurrentFragment(this)) {
            refresh();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Frees the camera; onResume restarts it while this tab is current.
        clear();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant answering this request starts the camera.
        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        }
    }

    @Override
    public void refresh() {
        // Cleared so that a target seen after the refresh can open its stop again.
        openingPoi = false;
        updateActionBar();

        if (mParentActivity != null) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
            } else {
                startCamera();
            }
        }
    }

    @Override
    public void clear() {
        CameraDevice.getInstance().stop();
        // With the callback removed, no frame reaches renderFrame, so no stop opens while the
        // camera is off.
        Vuforia.registerCallback(null);
        if (loadingDialogHandler != null) {
            loadingDialogHandler.sendEmptyMessage(LoadingDialogHandler.SHOW_LOADING_DIALOG);
        }
    }

    private void startCamera() {
        Vuforia.registerCallback(this);
        // If start returns false, the loading container stays shown.
        if (CameraDevice.getInstance().start() && loadingDialogHandler != null) {
            loadingDialogHandler.sendEmptyMessage(LoadingDialogHandler.HIDE_LOADING_DIALOG);
        }
    }

    @Override
    public void Vuforia_onUpdate(State state) {
        // The identity projection is passed on, but renderFrame does not use it.
        renderFrame(state, projectionMatrix);
    }

    /**
     * Opens the stop of the first recognised target of the frame, on the UI thread.
     */
    @Override
    public void renderFrame(State state, float[] projectionMatrix) {
        if (state.getNumTrackableResults() == 0 || mParentActivity == null) {
            return;
        }
        // Only the first result of the frame is used, even when several targets are recognised.
        final String targetName = state.getTrackableResult(0).getTrackable().getName();
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openTarget(targetName);
            }
        });
    }

    private void openTarget(String targetName) {
        // Checked on the UI thread, so frames queued before the stop opened are dropped once
        // openingPoi is set.
        if (openingPoi || mParentActivity == null) {
            return;
        }
        MenuActivity menuActivity = (MenuActivity) mParentActivity;
        boolean opened;
        try {
            // For example, "12" opens the stop with keycode 12, while "garden" fails to parse and
            // is tried as a stop id.
            opened = menuActivity.openStop(Integer.parseInt(targetName));
        } catch (NumberFormatException e) {
            opened = menuActivity.openStop(targetName);
        }
        // If no stop matches, openingPoi stays false and the next frame showing that target tries
        // again.
        if (opened) {
            openingPoi = true;
        }
    }

    @Override
    public void updateActionBar() {
        if (mParentActivity != null && ((MenuActivity) mParentActivity).isCurrentFragment(this)) {
            OrpheoActionBar orpheoActionBar = ((MenuActivity) mParentActivity).getOrpheoActionBar();
            TextView titleTxt = orpheoActionBar.getTitleTextView();
            if (mStop != null && mStop.getTitle() != null) {
                if (displayKeycodeBeforeTitle && keycode != null) {
                    titleTxt.setText(keycode + " - " + mStop.getTitle());
                } else {
                    titleTxt.setText(mStop.getTitle());
                }
            }
            // The camera tab never shows a back button.
            orpheoActionBar.hideBack();
        }
    }
}
