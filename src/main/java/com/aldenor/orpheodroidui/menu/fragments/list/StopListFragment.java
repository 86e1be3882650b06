/*
 * Shows the stops that follow the current stop in a ListView and lets the user drill down through
 * list-like stops in place, keeping its own back stack. onCreateView sets the background image and
 * color from the stop or theme, then calls fillList. fillList reads theme and stop properties,
 * fetches and optionally sorts the next stops, installs a fresh ListAdapter with a slide-in
 * animation and a click listener, and updates the action bar. Clicking a List, Group or List Item
 * stop saves the scroll position, makes that stop mStop and calls fillList again. The action bar's
 * back button pops backStackStops and refills the same way, while other stops are opened through
 * MenuActivity.
 */
package com.aldenor.orpheodroidui.menu.fragments.list;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActionBar;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.MenuFragment;
import com.aldenor.orpheodroidutils.Image;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment for List view.
 */
public class StopListFragment extends MenuFragment implements IMenuActionBar {
	// UI items
	private ListView listView;
	private RelativeLayout mLayout;
	/**
	 * Holds both the list background image and the background color set in onCreateView.
	 */
	private ImageView mBackground;

	// Data
	private List<Stop> stops;

	// Layout data
	private List<Stop> backStackStops = new ArrayList<Stop>();
	/**
	 * Maps each list stop to its first visible row at the moment the user drilled into a child, so
	 * fillList can restore the scroll when that stop is shown again. backStackStops holds the path
	 * of list stops from the first one shown to the current one, without duplicates.
	 */
	private HashMap<Stop, Integer> backStackStopsPositionList = new HashMap<Stop, Integer>();

	/**
	 * Initialize the fragment layout
	 * 
	 * @param inflater
	 *            : Inflater of the layout
	 * @param container
	 *            : container attached
	 * @param savedInstanceState
	 *            : SavedInstanceState
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Start time for the load duration logged at the end of this method.
		long tsLong = System.currentTimeMillis();
		// Inflate the item xml represent in UI fragment
		View v = inflater.inflate(R.layout.stop_list, container, false);

		listView = (ListView) v.findViewById(R.id.list_listview);
		mLayout = (RelativeLayout) v.findViewById(R.id.list_layout);
		mBackground = (ImageView) v
				.findViewById(R.id.list_background_imageview);

		// A list_bg_image asset of the stop takes precedence; the theme's theme_list_bg_image is
		// used only when the stop has none.
		Asset backgroundAsset = TourMLManager.getInstance().getAsset(mTour, mStop, "list_bg_image");

		if (backgroundAsset != null) {
            // The callback checks that mStop references the asset with usage list_bg_image and
            // that the parent ID is mStop's. It then loads the first source's URI through
            // runOnUiThread.
            DownloadManager.getInstance().downloadAsset(mContext, mTour, backgroundAsset, mStop.getId(), dataPersistence, new DownloadAssetHandler() {
                @Override
                public void onDownloadedAsset(DownloadAsset downloadAsset){
                    Asset asset = downloadAsset.getAsset();
                    AssetRef ref = null;
                    for (AssetRef r : mStop.getAssetRefList()){
                        if (r.getId().equals(asset.getId()))
                            ref = r;
                    }

                    if (ref != null && downloadAsset.getParentID().equals(mStop.getId()) && ref.getUsage().equals("list_bg_image")){

                        final Source backgroundSource = asset.getSourceList().get(0);
                        if (backgroundSource != null && backgroundSource.getUri()  != null){
                            mParentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateBackgroundImage(backgroundSource.getUri());
                                }
                            });

                        }
                    }
                }
            });
		} else {
			if (ThemeManager.getInstance().getAssetUri(
					"theme_list_bg_image") != null) {
				updateBackgroundImage(ThemeManager.getInstance().getAssetUri(
						"theme_list_bg_image"));
			}
		}

		Integer mBackgroundColor = null;
		// list_bg_color must be a decimal integer string. A missing property or a value such as
		// "#FF0000" throws, is printed, and the theme's theme_list_bg_color is used instead. If
		// neither exists, the color is left unchanged.
		try {
			mBackgroundColor = Integer.parseInt(TourMLManager.getInstance()
					.getProperty(mStop, "list_bg_color"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mBackgroundColor == null) {
			mBackgroundColor = ThemeManager.getInstance().getProperty(
					"theme_list_bg_color");
		}
		if (mBackgroundColor != null)
			mBackground.setBackgroundColor(mBackgroundColor);

		// Without both a tour and a stop the list stays empty and the method only logs which one
		// is missing.
		if (mTour != null && mStop != null) {
			// Init adapter for list view
			fillList();
		} else {
			if (mTour == null) {
				Log.e("DEBUG", "mTour is null !!");
			}
			if (mStop == null) {
				Log.e("DEBUG", "mStop is null !! ");
			}
			if (mStop != null && mStop.getAssetRefList() == null) {
				Log.e("DEBUG", "mStop.getAssetRefList() is null !!");
			}
		}

		Log.e("DEBUG", "LOAD LIST TIME = "
				+ (System.currentTimeMillis() - tsLong) + " ms");
		return v;
	}

	/**
	 * Fill the ListView with the next stops of the current stop
	 */
	public void fillList() {

		// Default value of each properties
		boolean mDisplayKeycode = false;
		boolean mSortByKeycode = false;

        // Resource defaults are overridden by theme values. Of each pair of theme keys, the
        // spelling with "list_item" is checked second and so wins when both are set.
        int mItemBGColor = getResources().getColor(R.color.list_item_bg);
        int mItemTextColor = getResources().getColor(R.color.list_item_text);

        // The contains check keeps each stop in the back stack once, so refilling a stop already
        // on it, as the back button does, does not push it again.
        if (!backStackStops.contains(mStop))
            backStackStops.add(mStop);

        if (ThemeManager.getInstance().getProperty(
                "theme_listitem_text_color") != null)
            mItemTextColor = ThemeManager.getInstance().getProperty(
                    "theme_listitem_text_color");
        if (ThemeManager.getInstance().getProperty(
                "theme_list_item_text_color") != null)
            mItemTextColor = ThemeManager.getInstance().getProperty(
                    "theme_list_item_text_color");
        if (ThemeManager.getInstance().getProperty(
                "theme_listitem_bg_color") != null)
            mItemBGColor = ThemeManager.getInstance().getProperty(
                    "theme_listitem_bg_color");
        if (ThemeManager.getInstance().getProperty(
                "theme_list_item_bg_color") != null)
            mItemBGColor = ThemeManager.getInstance().getProperty(
                    "theme_list_item_bg_color");

		if (mStop.getPropertySet() != null
				&& mStop.getPropertySet().getList() != null) {
			String propName = "";
			// Stop properties are matched case-insensitively, and a failure is printed so only
			// that property is skipped. Boolean.parseBoolean yields true only for "true" in any
			// case.
			for (Property prop : mStop.getPropertySet().getList()) {
				try {
					propName = prop.getName().toLowerCase();
					if (propName
							.equalsIgnoreCase("list_display_keycode")) {
						mDisplayKeycode = Boolean.parseBoolean(prop
								.getProperty());
					}
					if (propName
							.equalsIgnoreCase("list_sort_by_keycode")) {
						mSortByKeycode = Boolean.parseBoolean(prop
								.getProperty());
					}
					if (propName
							.equalsIgnoreCase("list_spread_colors")) {
						Boolean.parseBoolean(prop.getProperty());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// The stop list is replaced on every fill, so the click listener always reads the list of
		// the stop now shown.
		if (mSortByKeycode) {
			stops = orderStopByCode(TourMLManager.getInstance().getNextStops(
					mTour, mStop));
		} else {
			stops = TourMLManager.getInstance().getNextStops(mTour, mStop);
		}

		listView.clearAnimation();
		AnimationSet set = new AnimationSet(true);

		// Each row slides in from one parent width to the right and reaches its place over 300 ms.
		// The controller's 0.5 delay starts each row 150 ms after the previous one.
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		animation.setDuration(300);
		set.addAnimation(animation);
		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.5f);
		listView.setLayoutAnimation(controller);

		// A new adapter is built on each fill, so its thumbnail caches start empty for every stop
		// shown.
		listView.setAdapter(new ListAdapter(mContext, dataPersistence,
				mTour, stops, mDisplayKeycode, mItemBGColor, mItemTextColor));

		// Restores the scroll saved when the user last left this stop for a child list.
		if (backStackStopsPositionList.get(mStop) != null)
			listView.setSelection(backStackStopsPositionList.get(mStop));

		// Add listener on the listView
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				Stop stop = stops.get(pos);
				// List, Group and List Item stops are drilled into inside this fragment. The
				// current scroll is saved under the old stop, which becomes the second-to-last
				// entry of backStackStops once fillList adds the new one.
				if (stop.getView().equalsIgnoreCase("List")
						|| stop.getView()
								.equalsIgnoreCase("Group")
						|| stop.getView().equalsIgnoreCase(
								"List Item")) {
					backStackStopsPositionList.put(mStop,
							listView.getFirstVisiblePosition());
					mStop = stop;
					fillList();
				} else {
					// Open the corresponding fragment to the stop clicked.
					((MenuActivity) mParentActivity).openStop(mTour, stop);
				}
			}
		});

		updateActionBar();
	}

	/**
	 * Resolves the URI to a local file through the persistence layer, decodes it and sets it as
	 * the background image; nothing changes if the source or the bitmap is null.
	 */
	private void updateBackgroundImage(String uri) {
        dataPersistence.getSourceByUri(uri, new PersistenceHandler() {
            @Override
            public void onSuccessLoadSource(SourceDB source) {
                if (source != null){
                    Bitmap bmp = Image.createBitmapFromAssetPaht(mContext, source.getFilePath());
                    if (bmp != null){
                        mBackground.setImageBitmap(bmp);
                    }
                }
            }
        });

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		clear();
	}

	@Override
	public void refresh() {
		updateActionBar();
		// The relayout happens only when the fragment is attached, the
		// menu_force_fragments_redraw_layout resource is true and the layout exists. Posting with
		// zero delay runs it after the current UI work.
		if (this.isAdded()
				&& getResources().getBoolean(
						R.bool.menu_force_fragments_redraw_layout)
                && mLayout != null) {
            mLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLayout.requestLayout();
                }
            }, 0);


		}
	}

	@Override
	public void clear() {
	}

	@Override
	public void onResume() {
		super.onResume();
		updateActionBar();
	}

	@Override
	public void updateActionBar() {
		// In a pop-up, the back button closes the pop-up. Otherwise the action bar is only touched
		// when this fragment is the activity's current one.
		if (isPopUp) {
			OrpheoActionBar actionBar = ((MenuActivity) mParentActivity)
					.getOrpheoActionBar();
			TextView titleTextView = actionBar.getTitleTextView();

			Stop stop = mStop;
			if (stop != null && stop.getTitle() != null) {
				// The title is prefixed with keycode when displayKeycodeBeforeTitle is set and
				// keycode is non-null; otherwise it is the stop title alone.
				if (displayKeycodeBeforeTitle && keycode != null) {
					titleTextView.setText(keycode + " - " + stop.getTitle());
				} else {
					titleTextView.setText(stop.getTitle());
				}
			}

			actionBar.displayBack();

			actionBar.setOnClickBackListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.e("DEBUG",
							"setOnClickListener closeLastPopUpFragment from list");
					((MenuActivity) mParentActivity).closeLastPopUpFragment();
				}
			});
		} else {
            if (mParentActivity != null && ((MenuActivity) mParentActivity)
                    .isCurrentFragment(this)) {
                OrpheoActionBar actionBar = ((MenuActivity) mParentActivity)
                        .getOrpheoActionBar();
                TextView titleTextView = actionBar.getTitleTextView();

                Stop stop = mStop;
                if (stop != null && stop.getTitle() != null) {
                    if (displayKeycodeBeforeTitle && keycode != null) {
                        titleTextView
                                .setText(keycode + " - " + stop.getTitle());
                    } else {
                        titleTextView.setText(stop.getTitle());
                    }
                }

                // With one stop or none in the back stack there is nowhere to go back to inside
                // the list, so the back button is hidden.
                if (backStackStops.size() <= 1) {
                    Log.e("DEBUG", "INIVISBLE list "+backStackStops.size());
                    actionBar.hideBack();
                } else {
                    actionBar.displayBack();
                    actionBar.setOnClickBackListener(new View.OnClickListener() {


                        @Override
                        public void onClick(View v) {
                            // Back pops one level. With back stack [A, B], mStop becomes A and B
                            // is removed, leaving [A]; fillList then shows A's children at A's
                            // saved scroll and hides the back button.
                            mStop = backStackStops.get(backStackStops.size() - 2);
                            backStackStops.remove(backStackStops
                                    .get(backStackStops.size() - 1));
                            fillList();
                        }
                    });
                }
            }
		}
	}

	/**
	 * Put a list of stops in display order by keycode, used when the
	 * property "list_sort_by_keycode" is set
	 * 
	 * @param list
	 *            : stops to sort
	 * @return the sorted list
	 */
	private List<Stop> orderStopByCode(List<Stop> list) {
		// Sorts in place and returns the same list. When two neighbours are out of order they are
		// swapped and the whole list is scanned again recursively. For codes [3,1,2]: the first
		// scan swaps to [1,3,2] and recurses, the next swaps to [1,2,3] and recurses, and the last
		// finds nothing to swap. A pair where either code is not an integer is left as it is.
		for (int i = 1; i < list.size(); i++) {
			Stop stop1 = list.get(i - 1);
			Stop stop2 = list.get(i);
			try {
				int k1 = Integer.parseInt(getCode(list.get(i - 1)));
				int k2 = Integer.parseInt(getCode(list.get(i)));
				if (k1 > k2) {
					list.remove(i - 1);
					list.add(i - 1, stop2);
					list.remove(i);
					list.add(i, stop1);
					orderStopByCode(list);
				}
			} catch (Exception e) {
			}
		}
		return list;
	}

	/**
	 * Looks up the code under keycode, poi_keycode or poi_code through TourMLManager. A missing
	 * code becomes the empty string, which fails Integer.parseInt, so orderStopByCode never moves
	 * such a stop by comparison.
	 */
	private String getCode(Stop stop) {
		String code = TourMLManager.getInstance().getProperty(stop,
				Arrays.asList("keycode",
						"poi_keycode",
						"poi_code"));
		if (code == null) {
			code = "";
		}
		return code;
	}
}
