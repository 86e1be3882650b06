/*
 * An activity that lists the languages of the stored application and starts a configured next
 * activity in the chosen language. onCreate sets up the action bar and the list, then loads the
 * application asynchronously through DataFilesPersistence. The callback sets the themed
 * background, fills the shared languages field, may pick a language automatically, and installs
 * the adapter. The adapter reads that field whenever the list asks for rows. startNextActivity
 * records the choice in OrpheoApplication, saves it to preferences when configured, starts the
 * next activity and finishes this one.
 */
package com.aldenor.orpheodroidui.languages;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Language;
import com.aldenor.orpheodroidui.BootActivity;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.Color;
import com.aldenor.orpheodroidutils.Image;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class LanguagesActivity extends ActionBarActivity {

	public static String EXTRA_LANGUAGE = "LANGUAGE";
	private String TAG = "DEBUG";

	private ListView list;
	private ImageView background;

	private IDataPersistence dataPersistence;

	private List<Language> languages = new ArrayList<Language>();
	private boolean forceDisplayLanguages = false; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the presence of the extra is checked, not its value. Any value disables automatic
		// selection.
		if (getIntent() != null && getIntent().hasExtra("languages_force_display")) {
			forceDisplayLanguages = true;
		}
		
		OrpheoActionBar orpheoActionBar = new OrpheoActionBar(this, this, getSupportActionBar());
		orpheoActionBar.setTitle(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("title_languages"));
		orpheoActionBar.hideHome();
		orpheoActionBar.setOnClickBackListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Back returns to BootActivity with FORCE_SHOW_QRCODE set, and this activity
				// finishes so it is not left on the stack.
				Intent homeIntent = new Intent(LanguagesActivity.this, BootActivity.class);
				homeIntent.putExtra("FORCE_SHOW_QRCODE", true);
				startActivity(homeIntent);
				finish();

			}
		});
		
		String applicationIDConfig = TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("application_id");
		String serverURI = TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("server_uri");

		// When both application_id and server_uri are configured and non-empty, the back button is
		// hidden.
		if (applicationIDConfig != null && applicationIDConfig.length() > 0 && serverURI != null && serverURI.length() > 0) {
			orpheoActionBar.hideBack();
		}
		
		setContentView(R.layout.languages);
	
		background = (ImageView) findViewById(R.id.languages_background);
		list = (ListView) findViewById(R.id.languages_list);
		
		/**
		 * Animations
		 */
		AnimationSet set = new AnimationSet(true);
		// Each row slides in from one full parent width to the right to its place over 300 ms.
		// With a 0.5 delay the rows start 150 ms apart: row 0 at 0 ms, row 1 at 150 ms, row 2 at
		// 300 ms.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,1.0f,Animation.RELATIVE_TO_PARENT,0.0f,Animation.RELATIVE_TO_PARENT,0.0f,Animation.RELATIVE_TO_PARENT,0.0f);       
		animation.setDuration(300);
		set.addAnimation(animation);
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
		list.setLayoutAnimation(controller);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startNextActivity(position);
				
			}
		});

		/**
		 * Load application languages 
		 */
		dataPersistence = new DataFilesPersistence(this);
		// The handler overrides only onSuccessLoadApplication. The list is filled only from this
		// callback and stays empty if the callback never runs.
		dataPersistence.getApplicationById(dataPersistence.getApplicationId(), new PersistenceHandler() {

			@Override
			public void onSuccessLoadApplication(Application application) {

				if (application != null) {
					
					if (ThemeManager.getInstance().getAssetUri("theme_language_bg_image") != null) {
						dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_language_bg_image"), new PersistenceHandler (){
							@Override
							public void onSuccessLoadSource(SourceDB source) {
								if (source != null) {
									Bitmap bmp = Image.createBitmapFromAssetPaht(LanguagesActivity.this, source.getFilePath());
									if (bmp != null)
										background.setImageBitmap(bmp);
									else
										Log.e("DEBUG", "bmp is null");
								}
							}
						});
					}
					
					
					Log.e(TAG, "onSuccessLoadApplication " + application.getId());
					if (application.getApplicationMetadata() != null)
						languages = application.getApplicationMetadata().getLanguageList();
					else
						Log.e(TAG, "No languages found");
					// A single language is chosen automatically only when the force flag is unset
					// and languages_auto_select_if_only_one_language is true.
					if (!forceDisplayLanguages && languages != null && languages.size() == 1 && LanguagesActivity.this.getResources().getBoolean(R.bool.languages_auto_select_if_only_one_language))
						startNextActivity(0);

					else if (!forceDisplayLanguages && getResources().getBoolean(R.bool.languages_save_selection)) {
						SharedPreferences mPrefs = getSharedPreferences(OrpheoApplication.SHARED_PREF_FILE, MODE_PRIVATE);
						// A value of -1 means no choice was saved. A saved index is used only if
						// it is still inside the current list: with two languages, a saved 3 is
						// ignored.
						int index = mPrefs.getInt("languages_index", -1);

						if (index != -1 && languages.size() > index) {
							startNextActivity(index);
						}
					}

					// The adapter is installed even after an automatic start, while the activity
					// is already finishing.
					MyListAdapter myAdapter = new MyListAdapter(LanguagesActivity.this);
					list.setAdapter(myAdapter);
				} else {
					Log.e(TAG, "ERROR, APPLICATION IS NULL");
				}
			}
		});

	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// On configured neo devices, losing window focus broadcasts ACTION_CLOSE_SYSTEM_DIALOGS so
		// the system dialog that took focus is closed.
		if (getResources().getBoolean(R.bool.neo) && getResources().getBoolean(R.bool.neo_disable_power_button)) {
			if (!hasFocus) {
				Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
				sendBroadcast(closeDialog);
			}
		}
	}


	/**
	 * Start the configured next activity with the selected language
	 */
	private void startNextActivity(int index) {
		Log.e(TAG, "langue = " + languages.get(index).getLang());
		Class<?> classActivity;
		try {
			// The target class name comes from a string resource. If that class is not found, the
			// stack trace is printed, nothing is saved, and the activity stays open.
			classActivity = Class.forName(getResources().getString(R.string.intent_languages_next_activity));
			final Intent intentToLanunch = new Intent(LanguagesActivity.this, classActivity);
			// The language code goes both into the intent extra and into OrpheoApplication, which
			// also updates the locale.
			intentToLanunch.putExtra(EXTRA_LANGUAGE, languages.get(index).getLang());
			((OrpheoApplication)getApplicationContext()).setLanguage(languages.get(index));
			((OrpheoApplication)getApplicationContext()).updateLocaleLanguage(languages.get(index).getLang());
			startActivity(intentToLanunch);
			
			if (getResources().getBoolean(R.bool.languages_save_selection)) {
				SharedPreferences mPrefs = getSharedPreferences(OrpheoApplication.SHARED_PREF_FILE, MODE_PRIVATE);
		        SharedPreferences.Editor prefsEditor = mPrefs.edit();
				// Only the position is stored, so a later launch maps it back through the list
				// order of that time.
				prefsEditor.putInt("languages_index", index);
				prefsEditor.commit();
			}
			finish();
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
		
	}
	
	
	public class MyListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			// The count and items are read live from the activity's languages field, which the
			// load callback fills.
			return languages.size();
		}

		@Override
		public Language getItem(int position) {
			return languages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			LinearLayout rowView;
			ImageView image; 
			TextView text;

			// Holder pattern: the image and text views are stored as tags keyed by their own ids,
			// so recycled rows skip findViewById.
			if (convertView == null) {
				rowView = (LinearLayout) mInflater.inflate(R.layout.languages_item, parent, false);
				image = (ImageView) rowView.findViewById(R.id.languages_item_image);
				text = (TextView) rowView.findViewById(R.id.languages_item_text);
				rowView.setTag(R.id.languages_item_image, image);
				rowView.setTag(R.id.languages_item_text, text);

			} else {
				rowView = (LinearLayout) convertView;
				image = (ImageView) rowView.getTag(R.id.languages_item_image);
				text = (TextView) rowView.getTag(R.id.languages_item_text);
			}

			text.setText(languages.get(position).getValue());

			String uriImageLanguage = languages.get(position).getUri();
			// Flag images have a set precedence: a language URI is loaded with Picasso. Otherwise
			// the drawable named flag_ plus the code is used, for example flag_fr for fr. If no
			// such drawable exists, flag_en is used.
			if (uriImageLanguage != null) {
				Picasso.with(LanguagesActivity.this)
				.load(languages.get(position).getUri())
				.into(image);
			} else {
				String language = languages.get(position).getLang();
				if (language != null) {
					int resId = getResources().getIdentifier("flag_" + language, "drawable",getPackageName()); 
					if (resId != 0) {
						image.setImageResource(resId);
					} else {
						image.setImageResource(R.drawable.flag_en);
						
					}

				}
			}

			// The row background is themed only when theme_languageitem_bg_color is set, with
			// pressed, focused and selected states using the 0.8-altered color.
			if (ThemeManager.getInstance().getProperty("theme_languageitem_bg_color") != null) {
				int bgColor = ThemeManager.getInstance().getProperty("theme_languageitem_bg_color");
				int bgColorPressed = Color.alterColor(bgColor, 0.8F);
				StateListDrawable bg = new StateListDrawable();
				bg.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(bgColorPressed));
				bg.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(bgColorPressed));
				bg.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(bgColorPressed));
				bg.addState(new int[0], new ColorDrawable(bgColor));
				rowView.setBackgroundDrawable(bg);
			}
			
			// languages_hide_flags removes the flag from the row layout but leaves the loading
			// above in place.
			if (LanguagesActivity.this.getResources().getBoolean(R.bool.languages_hide_flags)) {
				image.setVisibility(View.GONE);
			}
			return rowView;
		}

	}

}
