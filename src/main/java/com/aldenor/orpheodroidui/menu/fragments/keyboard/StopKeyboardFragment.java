/*
 * Shows a numeric keypad that builds a code digit by digit and opens the tour stop whose
 * "keycode_keyboard" property matches it. onCreateView relies on MenuFragment.onCreateView to load
 * mTour, mStop, keycode and displayKeycodeBeforeTitle first, then inflates the layout, sets the
 * action bar title and wires the keys in initLayout. The digit, erase and play listeners share one
 * piece of state, the display text view holding the code being typed. On a configuration change
 * the layout is inflated again and swapped into the root view, so initLayout rebuilds listeners
 * and theming each time.
 */
package com.aldenor.orpheodroidui.menu.fragments.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.Popup;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActionBar;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.MenuFragment;
import com.aldenor.orpheodroidutils.Image;

/**
 * This fragment displays the keyboard to manually enter a code.
 *
 */
public class StopKeyboardFragment extends MenuFragment implements IMenuActionBar {
	
	/* VARIABLES */
	private TextView mDisplayTextView;
	private RelativeLayout mLayout;
	 
	/* METHODS */	
	/**
         * {@inheritDoc}
         */
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// Must run first: it fills mStop, mTour, keycode and displayKeycodeBeforeTitle, which
		// updateActionBar and playCode read.
		super.onCreateView(inflater, container, savedInstanceState);

		View layout = inflater.inflate(R.layout.stop_keyboard, container, false);

		mLayout = (RelativeLayout) layout.findViewById(R.id.stop_keyboard_layout);
		
		updateActionBar();
				
		return initLayout(layout);
	}
	
	@Override
	public void updateActionBar() {
		// Only when attached to the menu activity and currently displayed.
		if(mParentActivity != null && ((MenuActivity)mParentActivity).isCurrentFragment(this)) {
			OrpheoActionBar actionBar = ((MenuActivity)mParentActivity).getOrpheoActionBar();
			TextView tv = actionBar.getTitleTextView();
			if (mStop != null && mStop.getTitle() != null) {
				// Example: with poi_display_keycode set to "true", keycode "12" and title "Hall",
				// the title reads "12 - Hall"; without the flag or the keycode it reads "Hall". If
				// the stop or its title is null the title text is left as it was, but the back
				// arrow is still hidden.
				if(displayKeycodeBeforeTitle && keycode != null) {
	    			tv.setText(keycode + " - " + mStop.getTitle());
				} else {
					tv.setText(mStop.getTitle());
				}
				
			}
			// Hide the back arrow.
			Log.e("DEBUG", "INVISIBLE keyboard");
			actionBar.hideBack();
		}
	}
	
	/**
	 * Fills a freshly inflated stop_keyboard view and returns it. Both onCreateView and
	 * recreateView call it, so mDisplayTextView is replaced each time and any digits typed before
	 * a rotation are dropped.
	 */
	public View initLayout(View layout) {
		mDisplayTextView = (TextView) layout.findViewById(R.id.stop_keyboard_layout_text);
		String currentDisplay = "";
		mDisplayTextView.setText(currentDisplay);

		// If the font asset cannot be loaded the error is swallowed and the default typeface
		// stays.
		try {
			Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/digit.ttf");
			mDisplayTextView.setTypeface(tf);
		}catch (Exception e) {
		}

		// One listener serves all ten digit keys because it appends the tapped key's own text.
		AppendListener appendListener = new AppendListener();
		TextView key0 = (TextView) layout.findViewById(R.id.stop_keyboard_layout_keycode_0);
		TextView key1 = (TextView) layout.findViewById(R.id.stop_keyboard_layout_keycode_1);
		TextView key2 = (TextView) layout.findViewById(R.id.stop_keyboard_layout_keycode_2);
		TextView key3 = (TextView) layout.findViewById(R.id.stop_keyboard_layout_keycode_3);
		TextView key4 = (TextView) layout.findViewById(R.id.stop_keyboard_layout_keycode_4);
		TextView key5 = (TextView) layout.findViewById(R.id.stop_keyboard_layout_keycode_5);
		TextView key6 = (TextView) layout.findViewById(R.id.stop_keyboard_layout_keycode_6);
		TextView key7 = (TextView) layout.findViewById(R.id.stop_keyboard_layout_keycode_7);
		TextView key8 = (TextView) layout.findViewById(R.id.stop_keyboard_layout_keycode_8);
		TextView key9 = (TextView) layout.findViewById(R.id.stop_keyboard_layout_keycode_9);
		key0.setOnClickListener(appendListener);
		key1.setOnClickListener(appendListener);
		key2.setOnClickListener(appendListener);
		key3.setOnClickListener(appendListener);
		key4.setOnClickListener(appendListener);
		key5.setOnClickListener(appendListener);
		key6.setOnClickListener(appendListener);
		key7.setOnClickListener(appendListener);
		key8.setOnClickListener(appendListener);
		key9.setOnClickListener(appendListener);

		TextView cancel = (TextView) layout.findViewById(R.id.stop_keyboard_layout_keycode_c);
		cancel.setOnClickListener(new EraseListener());

		TextView play = (TextView) layout.findViewById(R.id.stop_keyboard_layout_keycode_ok);
		play.setOnClickListener(new PlayListener());

		final ImageView backgroundImage = (ImageView) layout.findViewById(R.id.stop_keyboard_background_imageview);
		DataFilesPersistence dataPersistence = new DataFilesPersistence(mContext);
		// If theme background keyboard is not null.
		if(ThemeManager.getInstance().getAssetUri("theme_keyboard_bg_image")!=null) {
			// The image loads through a callback; the bitmap is set only if a source arrives and
			// its file decodes, otherwise the layout's own background stays.
			dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_keyboard_bg_image"), new PersistenceHandler(){
				@Override
				public void onSuccessLoadSource(SourceDB image) {
					if(image!=null){
						Bitmap bmp = Image.createBitmapFromAssetPaht(mContext,image.getFilePath());
						if(bmp!=null){
							backgroundImage.setImageBitmap(bmp);
						} else {
							Log.e("DEBUG", "bmp is null");
						}
					}
				}
			});
		}
		LinearLayout layoutKeycodes = (LinearLayout)layout.findViewById(R.id.stop_keyboard_layout_keycodes);
		//If theme background color is not null.
		if(ThemeManager.getInstance().getProperty("theme_keyboard_bg_color")!=null) {
			// The cast requires the keypad container's background to be a GradientDrawable, so its
			// fill color can be changed in place.
			GradientDrawable bgShape = (GradientDrawable)layoutKeycodes.getBackground();
			bgShape.setColor(ThemeManager.getInstance().getProperty("theme_keyboard_bg_color"));
		}
		//If theme text color is not null.
		if(ThemeManager.getInstance().getProperty("theme_keyboard_text_color")!=null) {
			mDisplayTextView.setTextColor(ThemeManager.getInstance().getProperty("theme_keyboard_text_color"));
		}
		return layout;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		recreateView();
	}

	/** Manage the view change. */
    protected void recreateView()
    {
    	// Inflates without a parent so the new view can be added to the existing root after its
    	// children are removed; getView must be non-null, so this works only after onCreateView
    	// has returned a view.
    	LayoutInflater inflater = (LayoutInflater)mContext.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View newView = inflater.inflate(R.layout.stop_keyboard, null);
    	newView = initLayout(newView);
    	ViewGroup rootView = (ViewGroup)this.getView();
    	rootView.removeAllViews();
    	rootView.addView(newView);
    }
    
	@Override
	public void refresh() {
		updateActionBar();
		// Redraw is forced only when the fragment is added and the resource flag asks for it;
		// posting with zero delay runs requestLayout on a later pass of the UI message queue
		// rather than inside refresh.
		if(isAdded() && getResources().getBoolean(R.bool.menu_force_fragments_redraw_layout) && mLayout!=null) {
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
		return;
	}
	
	/**
	 * Scans the tour's stops in order and takes the first whose "keycode_keyboard" property parses
	 * to pCode; stops with non-numeric codes are logged and skipped. Comparing as longs means
	 * "007" and "7" match the same stop. It returns true in both the found and the not-found
	 * branch.
	 */
	public boolean playCode(long pCode) {
		Stop stopToPlay = null;
		if (mTour.getStopList() != null) {
			for (Stop stop : mTour.getStopList()) {
				String stopKeycode = TourMLManager.getInstance().getProperty(stop, "keycode_keyboard");
				if (stopKeycode != null) {
					try {
						long keycode = Long.parseLong(stopKeycode);
						if (keycode == pCode) {
							stopToPlay = stop;
							break;
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		}

		if (stopToPlay != null) {
			((MenuActivity)mParentActivity).openStop(mTour, stopToPlay);
		} else {
			// No matching stop: shows a translated popup with only an OK button, whose callbacks
			// do nothing.
			String title = TranslationManager.getInstance(mContext).getTranslationForDefaultLocale("stop_keyboard_invalid_title");
			String message = TranslationManager.getInstance(mContext).getTranslationForDefaultLocale("stop_keyboard_invalid_message");
			Popup popup = new Popup(mContext);
			popup.hideCancelButton();
			popup.show(title, message, new Popup.IPopupButtonListener() {
				@Override
				public void onOk() {}

				@Override
				public void onCancel() {}
			});
		}
		return true;
	}
	
	/* INNER CLASS */
	private class EraseListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			String currentString = mDisplayTextView.getText().toString(); 
			// Erasing on an empty display does nothing.
			if (currentString.length() > 0) {
				mDisplayTextView.setText(currentString.substring(0, currentString.length() - 1));
			}
		}
	}

	private class AppendListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			// The 18-digit cap keeps the typed code within long range: the largest 18-digit number
			// is below Long.MAX_VALUE, which has 19 digits, so Long.parseLong in PlayListener
			// cannot overflow.
			if (mDisplayTextView.getText().toString().length() < 18) {
				TextView btn = (TextView)v;
				String currentNumber = mDisplayTextView.getText().toString();
				String newNumber = btn.getText().toString();
				mDisplayTextView.setText(currentNumber + newNumber);
			}
		}
	}

	private class PlayListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			String currentString = mDisplayTextView.getText().toString();
			int size = currentString.length();
			try {
				// An empty display is ignored. The display is cleared only after a code has been
				// handed to playCode, so if parsing fails the typed text stays in place.
				if (size > 0) {
					long poiCode = Long.parseLong(currentString);
					// Special code that closes the application.
					if (poiCode == 159357) {
						if (getResources().getBoolean(R.bool.neo)) {
							try {
								Log.d("DEBUG", "Re enable status bar");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						System.exit(1);
					} else {
						playCode(poiCode);
						mDisplayTextView.setText("");
					}

				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}
}
