/*
 * Shows one tour as a page with a title, an HTML description, a cover image and a state button
 * that also tracks download progress. On the first view creation it sets LOADING and fetches the
 * tour descriptor from the checked server, falling back to a copy already in persistence. It then
 * loads the tour and classifies its asset sources as all, some or none saved. Every state change
 * passes through updateTourState, which sets the label, the icon and the click action of
 * stateImage, and records currentTourState. In DOWNLOADED, a tap publishes the tour to
 * TourMLManager and opens the menu activity.
 */
package com.aldenor.orpheodroidui.tours;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.download.IDataDownload;
import com.aldenor.orpheodroidcontroller.download.tourml.DataDownloadTourML;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.TourState;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Server;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.Popup;
import com.aldenor.orpheodroidui.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;

public class ToursItemFragment extends Fragment {

	private TextView title;
	private WebView description;
	private TextView state;
	private TextView progresstext;
	private SeekBar progressbar;
	private TextView progresspercentage;
	private ImageView tourImage;

	/**
	 * These come from the fragment arguments: tourRefPath is appended to the server URI to form
	 * the download URL, and tourRefId is the key for every persistence lookup.
	 */
	private String tourRefId;
	private String tourRefTitle;
	private String tourRefDescription;
	private String tourRefImage;
	private String tourRefPath;
	private Server server; // current server
	
	private Bitmap bmpImage;

	private RelativeLayout bgColorLayout;
	
	private LinearLayout progressLayout;
	private LinearLayout blocStateLayout;
	private ImageView stateImage;

	/**
	 * Last state passed to updateTourState; null means loading has not started yet, which is the
	 * signal onCreateView uses to call downloadOrLoadTour.
	 */
	private TourState currentTourState;

	private IDataPersistence dataPersistence;
	private IDataDownload dataDownload;
	private Activity mParentActivity;

	private Context mContext;

	/**
	 * Filled only when persistence returns a tour; asset download, pause, resume and
	 * startNextActivity all read it, so they assume a successful loadTour came first.
	 */
	private Tour tour;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The persistence layer below is built from this context, so it must be read first.
		this.mContext = this.getContext();
		
		// A missing key yields null; title, description and image handle null, but tourRefId and
		// tourRefPath are used without checks.
		tourRefId = getArguments().getString("TOUR_REF_ID");
		tourRefTitle = getArguments().getString("TOUR_REF_TITLE");
		tourRefDescription = getArguments().getString("TOUR_REF_DESCRIPTION");
		tourRefImage = getArguments().getString("TOUR_REF_IMAGE");
		tourRefPath = getArguments().getString("TOUR_REF_PATH");

		this.dataPersistence = new DataFilesPersistence(this.mContext);

		this.dataDownload = new DataDownloadTourML();

		Log.e("DEBUG", "onCreate ToursItemFragment " + tourRefId);

		server = ServerManager.getInstance().getCheckedServer();
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.tour, container, false);

		Log.e("DEBUG", "onCreateView ToursItemFragment " +tourRefId);

		title = (TextView) rootView.findViewById(R.id.tour_item_title);
		description = (WebView) rootView.findViewById(R.id.tour_item_description);
		state = (TextView) rootView.findViewById(R.id.tour_item_state);
		progresstext = (TextView) rootView.findViewById(R.id.tour_item_progress_text);
		progressbar = (SeekBar) rootView.findViewById(R.id.tour_item_progress_seekbar);
		progresspercentage = ( TextView) rootView.findViewById(R.id.tour_item_progress_percentage);
		tourImage = (ImageView) rootView.findViewById(R.id.tour_item_image);
		progressLayout = (LinearLayout) rootView.findViewById(R.id.tour_item_progress);
		bgColorLayout =(RelativeLayout) rootView.findViewById(R.id.tour_item_background);
		stateImage = (ImageView) rootView.findViewById(R.id.tour_item_state_image);
		blocStateLayout = (LinearLayout) rootView.findViewById(R.id.tour_item_action);

		if(tourRefTitle!=null){
			title.setText(tourRefTitle);
		}
		
		// The description is wrapped in a minimal page with white text and no margins; a null
		// description gives an empty body, and relative references resolve against the app's
		// assets folder.
		String content = tourRefDescription;
		description.setWebViewClient(new WebViewClient());
		description.getSettings().setJavaScriptEnabled(true);
		description.getSettings().setBuiltInZoomControls(false);
		description.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		String HTML = "<!DOCTYPE html><html><head><style type=\"text/css\"> body{ color:white;margin:0px;padding:0px; } </style> <title>WEBVIEW</title></head><body>";
		if(content != null){
			HTML+= content;
		}
		HTML += "</body>";
		HTML += "</html>";

		description.loadDataWithBaseURL("file:///android_asset/", HTML,"text/html", "utf-8", null);
		// Transparency lets the themed background of bgColorLayout show behind the white text.
		description.setBackgroundColor(Color.TRANSPARENT);

		if(ThemeManager.getInstance().getProperty("theme_touritem_bg_color") != null){			
			bgColorLayout.setBackgroundColor(ThemeManager.getInstance().getProperty("theme_touritem_bg_color"));
		}

		// Relies on the action block's background being a StateListDrawable whose current drawable
		// is a GradientDrawable; only that current drawable is recolored.
		if(ThemeManager.getInstance().getProperty("theme_touritem_download_bg_color") != null){	
			StateListDrawable stateDrawable =  (StateListDrawable)blocStateLayout.getBackground();
			GradientDrawable bgShape = (GradientDrawable)stateDrawable.getCurrent();
	        bgShape.setColor(ThemeManager.getInstance().getProperty("theme_touritem_download_bg_color").intValue());
		}

		// setLayerType exists only from API 11, hence the version guard.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			description.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}

		// Only the first view creation starts loading; a recreated view keeps its layout defaults
		// until updateCurrentTourState replays the recorded state.
		if (currentTourState == null) {
			updateTourState(TourState.LOADING);
			downloadOrLoadTour();
		}
		
		if(tourRefImage != null){
			// Keeps the text after the last slash, e.g. "img/tour1.png" gives "tour1.png"; the
			// cache is keyed by this name alone, so two URLs ending in the same name share one
			// file.
			final String fileName = tourRefImage.substring(tourRefImage.lastIndexOf("/")+1, tourRefImage.length());
			// mParentActivity is set in onAttach, which runs before onCreateView.
			File tourImgFile = new  File(mParentActivity.getExternalFilesDir(null).getPath() + "/" + fileName);
			
			// A cached file is decoded directly; otherwise Picasso fetches the image and
			// onBitmapLoaded writes it, so the next view creation finds it here.
			if(tourImgFile.exists()){
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap bitmap = BitmapFactory.decodeFile(tourImgFile.getAbsolutePath(), options);
				tourImage.setImageBitmap(bitmap);
			}else{
				// Picasso keeps only a weak reference to a Target, which is why it is also stored
				// as the image view's tag before loading.
				Target target = new Target() {
					@Override
					public void onPrepareLoad(Drawable placeHolderDrawable) {
						
					}
					
					@Override
					public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {				
						
						tourImage.setImageBitmap(bitmap);
						
						// Cache the downloaded image locally
						File tourImgFile = new  File(mParentActivity.getExternalFilesDir(null).getPath() + "/" + fileName);
						try {
							tourImgFile.createNewFile();
							FileOutputStream ostream = new FileOutputStream(tourImgFile);
							// PNG is lossless, so the quality value 90 has no effect.
							bitmap.compress(Bitmap.CompressFormat.PNG, 90, ostream);
							ostream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void onBitmapFailed(Drawable errorDrawable) {
						Log.e("DEBUG", "onBitmapFailed");
					}
				};
				
				// Keep a strong reference to the target while loading
				tourImage.setTag(target);

				Picasso.with(mParentActivity)
				.load(tourRefImage)
				.placeholder(R.drawable.icon)
				.into(target);
			}
		}
		
		// Taps on the whole action block are forwarded to stateImage, so the listener installed by
		// the current state handles both.
		blocStateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stateImage.performClick();
			}
		});
		
		return rootView;
	}

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		mParentActivity = activity;
	}

	/**
	 * Network first: the descriptor is downloaded into persistence and then loaded. On a download
	 * failure, or with no checked server, a previously saved copy is used, else FAILURE. The
	 * LOADING and FAILURE tap actions call this again as a retry.
	 */
	private void downloadOrLoadTour() {

		// Get server
		Server server = ServerManager.getInstance().getCheckedServer();

		if (server != null) {
			// We do have a server, so try to download the tour
			String url = server.getUri() + tourRefPath;

			this.dataDownload.downloadTour(mParentActivity, url, this.dataPersistence, new DownloadHandler() {
				@Override
				public void onDownloadedTour() {
					loadTour();
				}

				@Override
				public void onFailure(Throwable error) {
					// There was an error downloading the tour, so try to load it from persistence (could have been downloaded before)
					if (dataPersistence.isTourSaved(tourRefId)) {
						loadTour();
					} else {
						updateTourState(TourState.FAILURE);
					}
				}
			});
		} else {

			// There is no server, so try to load the tour from persistence
			if (dataPersistence.isTourSaved(tourRefId)) {
				loadTour();
			} else {
				updateTourState(TourState.FAILURE);
			}
		}
	}

	/**
	 * Reads the saved tour by id and turns the saved status of its asset sources into a TourState.
	 */
	private void loadTour() {

		Log.e("DEBUG", "loadTour " + tourRefId);

		dataPersistence.getTourById(tourRefId, new PersistenceHandler() {

			@Override
			public void onSuccessLoadTour(Tour tour) {
				if (tour != null) {

					// Stored before the state is set, because the listeners installed by
					// updateTourState use it.
					ToursItemFragment.this.tour = tour;

					// allAssetsDL starts true and any unsaved source clears it; any saved source
					// sets someAssetsDL. Example: A saved and B unsaved gives
					// PARTIAL_UPDATE_NEEDED, none saved gives UPDATE_NEEDED. Assets with no
					// sources leave allAssetsDL true, so an empty asset list gives DOWNLOADED.
					boolean allAssetsDL = true;
					boolean someAssetsDL = false;
					TourState tourState;
					if (tour.getAssetList() != null) {
						for (Asset asset : tour.getAssetList()) {
							if (asset.getSourceList() != null && asset.getSourceList().size() > 0) {
								for (Source source : asset.getSourceList()) {
									if (!dataPersistence.isSourceSaved(source.getUri())) {
										allAssetsDL = false;
									} else {
										someAssetsDL = true;
									}
								}
							}
						}

						if (allAssetsDL) {
							tourState = TourState.DOWNLOADED;
						} else if (someAssetsDL) {
							tourState = TourState.PARTIAL_UPDATE_NEEDED;
						} else {
							tourState = TourState.UPDATE_NEEDED;
						}
					} else {

						// If there is no asset, the tour counts as downloaded
						tourState = TourState.DOWNLOADED;
					}

					updateTourState(tourState);

				} else {
					updateTourState(TourState.FAILURE);
				}
			}

			@Override
			public void onFailure(Throwable error) {
				updateTourState(TourState.FAILURE);
			}
		});
	}

	/**
	 * Views are touched only while attached to an activity; otherwise just currentTourState is
	 * recorded, so updateCurrentTourState can replay it later. Each case replaces stateImage's
	 * click listener, so the previous state's action stops running.
	 */
	public void updateTourState(TourState tourState) {
		Activity activity = getActivity();
		if (isAdded() && activity != null) {
			switch (tourState) {
			case LOADING:
				progressLayout.setVisibility(View.GONE);
				state.setText(TranslationManager.getInstance(mParentActivity).getTranslationForDefaultLocale("tour_state_loading"));
				stateImage.setImageResource(R.drawable.mediacontroller_download_selector);
				stateImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						downloadOrLoadTour();
					}
				});
				break;
			case FAILURE:
				progressLayout.setVisibility(View.GONE);
				state.setText(TranslationManager.getInstance(mParentActivity).getTranslationForDefaultLocale("tour_fail_download"));
				progresstext.setText(TranslationManager.getInstance(mParentActivity).getTranslationForDefaultLocale("loading_internet_problem"));
				stateImage.setImageResource(R.drawable.mediacontroller_download_selector);
				stateImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						downloadOrLoadTour();
					}
				});
				break;
			case UPDATE_NEEDED:
			case PARTIAL_UPDATE_NEEDED:
				progressLayout.setVisibility(View.GONE);
				state.setText(TranslationManager.getInstance(mParentActivity).getTranslationForDefaultLocale("tour_state_initial"));
				// The update label overwrites the initial one; both states start the asset
				// download on tap.
				if (tourState == TourState.PARTIAL_UPDATE_NEEDED) {
					state.setText(TranslationManager.getInstance(mParentActivity).getTranslationForDefaultLocale("tour_state_update"));
				}
				stateImage.setImageResource(R.drawable.mediacontroller_download_selector);
				stateImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						downloadAssetsTour();
					}
				});
				break;
			case DOWNLOADED:
				
				progressLayout.setVisibility(View.GONE);
				state.setText(TranslationManager.getInstance(mParentActivity).getTranslationForDefaultLocale("tour_state_downloaded"));
				stateImage.setImageResource(R.drawable.mediacontroller_play_selector);

				stateImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// When attendance check is on, a recent BLE scan is required to open the tour
						
						if(ThemeManager.getInstance().getPropertyString("site_attendance_check")  != null && ThemeManager.getInstance().getPropertyString("site_attendance_check").equals("true")){
							if(OrpheoApplication.BleScan != null && OrpheoApplication.BleScan.isBleScannedRecently()){
								startNextActivity();
							}else{
								displayError(TranslationManager.getInstance(mParentActivity).getTranslationForDefaultLocale("ui_error"),TranslationManager.getInstance(mParentActivity).getTranslationForDefaultLocale("popup_message_not_allowed"));
							}
						}else{
							startNextActivity();
						}
					}
				});
				
				
				// With this resource flag set, reaching DOWNLOADED opens the tour at once through
				// the same click path, attendance check included.
				if(getResources().getBoolean(R.bool.tours_auto_skip_if_already_downloaded)){
					stateImage.performClick();
				}
				
				break;
			case DOWNLOADING:
				progressLayout.setVisibility(View.VISIBLE);
				state.setText(TranslationManager.getInstance(mParentActivity).getTranslationForDefaultLocale("tour_state_downloading"));
				stateImage.setImageResource(R.drawable.mediacontroller_pause_selector);
				stateImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pauseDownloadAssetsTour();
					}
				});
				break;

			// Visibility of progressLayout is left unchanged, so the progress shown while
			// downloading stays on screen. The resume tap checks for a server again and goes to
			// FAILURE without one.
			case PAUSED:
				state.setText(TranslationManager.getInstance(mParentActivity).getTranslationForDefaultLocale("tour_state_paused"));
				stateImage.setImageResource(R.drawable.mediacontroller_download_selector);
				stateImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Server server = ServerManager.getInstance().getCheckedServer();
						if (server != null) {
							resumeDownloadAssetsTour();
						} else {
							updateTourState(TourState.FAILURE);
						}
					}
				});
				break;
			}
		}
		// Recorded even when detached, which is what lets a later replay rebuild the views.
		currentTourState = tourState;
	}

	/**
	 * DOWNLOADING is set before the task starts, so the pause button and progress bar are showing.
	 * The method is reached from the UPDATE_NEEDED tap, which follows a successful loadTour.
	 */
	private void downloadAssetsTour() {

		updateTourState(TourState.DOWNLOADING);

		Server server = ServerManager.getInstance().getCheckedServer();

		if (server != null) {

			dataDownload.downloadAssetsTour(mParentActivity, tour, dataPersistence, new DownloadHandler() {
				@Override
				public void onDownloadedAssetsTask() {
					updateTourState(TourState.DOWNLOADED);
				}

				@Override
				public void onProgressDownloadAssetsTask(Integer... values) {
					// Values are read as percent, downloaded kB and total kB; for example 40, 200
					// and 500 show "40 %" and "200kB/500kB".
					progressbar.setProgress(values[0]);
					progresspercentage.setText(values[0] + " %");
					progresstext.setText(values[1] + "kB/" + values[2] + "kB");
				}

				@Override
				public void onFailure(Throwable error) {
					updateTourState(TourState.FAILURE);
				}

				@Override
				public void onCancelDownloadAssetsTask() {
					updateTourState(TourState.DOWNLOADED);
				}
			});

		} else {

			// There is no server, so we stop the download
			updateTourState(TourState.FAILURE);
		}
	}

	// PauseDownload
	private void pauseDownloadAssetsTour() {
		// The label switches first, then the task keyed by the tour id is paused; resume mirrors
		// this with DOWNLOADING.
		updateTourState(TourState.PAUSED);
		dataDownload.pauseDownloadAssetsTask(tour.getId());
	}

	// Resume Download
	private void resumeDownloadAssetsTour() {
		updateTourState(TourState.DOWNLOADING);
		dataDownload.resumeDownloadAssetsTask(tour.getId());
	}

	/**
	 * A single-button popup whose callbacks do nothing; it only informs the user.
	 */
	private void displayError(String title, String message){
		Popup popup = new Popup(mParentActivity);
		popup.hideCancelButton();

		popup.show(title, message, new Popup.IPopupButtonListener() {

			@Override
			public void onOk() {
			}

			@Override
			public void onCancel() {
			}
		});
	}

	public void clear() {
		if (bmpImage != null) {
			bmpImage.recycle();
			bmpImage = null;
		}
	}

	@Override
	public void onDestroy() {
		if (bmpImage != null) {
			bmpImage.recycle();
			bmpImage = null;
		}
		
		// A still-running asset task for this tour is stopped, and any exception is only logged so
		// that destruction continues.
		if (dataDownload != null && tour != null) {
			try {
				if (dataDownload.isAssetsTaskDownloading(tour.getId())) {
					dataDownload.stopDownloadAssetsTask(tour.getId());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Rebuilds labels and listeners from the recorded state, for example once views exist again.
	 */
	public void updateCurrentTourState() {
		updateTourState(currentTourState);
	}

	private void startNextActivity(){
		
		try {
			Class<?> activity;
			// The menu activity class name comes from a string resource and is resolved by
			// reflection; a bad name is only logged.
			activity = Class.forName(this.getResources().getString(R.string.intent_menu));
			Intent intent = new Intent(mParentActivity, activity);
			// A fresh task replaces the current one; the tour is made current in TourMLManager
			// before the start, and this activity then finishes.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			TourMLManager.getInstance().setCurrentTour(tour);
			startActivity(intent);
			mParentActivity.finish();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}	
		
	}
}
