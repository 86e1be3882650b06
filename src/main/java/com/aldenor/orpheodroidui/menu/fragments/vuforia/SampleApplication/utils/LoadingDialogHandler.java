/*
 * Shows or hides mLoadingDialogContainer when it receives a message whose what is
 * SHOW_LOADING_DIALOG or HIDE_LOADING_DIALOG, and ignores other codes. The activity is held
 * weakly, so messages arriving after it has been collected are dropped.
 */
package com.aldenor.orpheodroidui.menu.fragments.vuforia.SampleApplication.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.lang.ref.WeakReference;

public final class LoadingDialogHandler extends Handler {

    // Constants for Hiding/Showing Loading dialog
    public static final int HIDE_LOADING_DIALOG = 0;
    public static final int SHOW_LOADING_DIALOG = 1;

    /**
     * Must be assigned before the first show or hide message, because handleMessage uses it
     * directly.
     */
    public View mLoadingDialogContainer;

    private final WeakReference<Activity> mActivity;

    public LoadingDialogHandler(Activity activity) {
        mActivity = new WeakReference<>(activity);
    }


    public void handleMessage(Message msg) {
        Activity activity = mActivity.get();
        if (activity == null) {
            return;
        }

        if (msg.what == SHOW_LOADING_DIALOG) {
            mLoadingDialogContainer.setVisibility(View.VISIBLE);

        } else if (msg.what == HIDE_LOADING_DIALOG) {
            mLoadingDialogContainer.setVisibility(View.GONE);
        }
    }
}
