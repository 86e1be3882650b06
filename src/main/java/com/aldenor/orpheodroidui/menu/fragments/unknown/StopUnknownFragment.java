/*
 * Fragment shown for a stop that cannot be resolved: it inflates the stop_unknown layout, does
 * nothing on refresh or clear, and while it is the current fragment sets the action bar title to a
 * fixed "Poi ref not found" text and hides the back button.
 */
package com.aldenor.orpheodroidui.menu.fragments.unknown;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActionBar;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.MenuFragment;

public class StopUnknownFragment extends MenuFragment implements IMenuActionBar {


    @Override
    public void onAttach(Activity activity) {
        // Stores the activity that updateActionBar checks and casts to MenuActivity.
        mParentActivity = activity;
        super.onAttach(activity);
    }

    @Override
    public void refresh() {

    }

    @Override
    public void clear() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Log.e("DEBUG", "onCreateView StopMapFragment");
        return inflater.inflate(R.layout.stop_unknown, container, false);
    }

    @Override
    public void updateActionBar() {
        if (mParentActivity != null && ((MenuActivity) mParentActivity).isCurrentFragment(this)) {
            OrpheoActionBar orpheoActionBar = ((MenuActivity) mParentActivity).getOrpheoActionBar();
            TextView titleTxt = orpheoActionBar.getTitleTextView();
            // The fixed text is set only when the stop has a title, even though that title is not
            // shown.
            if (mStop != null && mStop.getTitle() != null) {

                titleTxt.setText("Poi ref not found");
            }
            orpheoActionBar.hideBack();
        }
    }
}
