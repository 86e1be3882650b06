/*
 * Lists the tours of the current application as cards in a vertical pager. onCreate builds the
 * action bar and the persistence objects. initUI then applies the theme background and asks
 * loadFragments to read the stored application, adding one card fragment per tour that matches the
 * app language and is not in the skip list. The pager's adapter shares that fragment list, and
 * updateSizeViewPager sets the page width from the orientation and the card count, both at start
 * and on each configuration change. Pending asset downloads are stopped on home, back and destroy.
 */
package com.aldenor.orpheodroidui.tours;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.aldenor.orpheodroidcontroller.download.tourml.DataDownloadTourML;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.aldenor.orpheodroidui.BootActivity;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.Image;

import java.util.ArrayList;
import java.util.List;

public class ToursActivity extends ActionBarActivity {
	
	/**
	 * Created in onCreate; clearAllDownloadTasks tells it to stop its asset download tasks.
	 */
	private DataDownloadTourML dataDownload;

	private int orientation;
	private Context mContext;
	private ToursPagerAdapter mPagerAdapter;

	private ImageView background;
	private RelativeLayout mLayout;
	/**
	 * data persistence
	 */
	private IDataPersistence dataPersistence;
	/**
	 * Shared by reference with the pager adapter and read in onConfigurationChanged, where each
	 * entry is cast to ToursItemFragment, the only type loadFragments adds.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();
	private VerticalToursViewPager mPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        Log.e("DEBUG", "onCreate");

        mContext = this;

        OrpheoActionBar actionBar = new OrpheoActionBar(this, this, getSupportActionBar());
        actionBar.setTitle(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("title_tours"));
        actionBar.hideBack();
        // Home leaves the tour list: downloads are stopped first, then the activity finishes and
        // BootActivity is started.
        actionBar.setOnClickHomeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAllDownloadTasks();
                finish();

                Intent intent = new Intent(ToursActivity.this, BootActivity.class);
                startActivity(intent);
            }
        });

    	dataPersistence = new DataFilesPersistence(this);
        dataDownload = new DataDownloadTourML();

    	// The layout must be set before initUI, whose findViewById calls need its views.
    	setContentView(R.layout.tours);
        initUI();
	}

	protected void initUI() {

        this.background = (ImageView)findViewById(R.id.tours_background);
		Integer colorBG = ThemeManager.getInstance().getProperty("theme_tour_bg_color");
        // A theme colour replaces any image: the bitmap is cleared and the colour is drawn as the
        // background.
        if(colorBG != null) {
            background.setImageBitmap(null);
            background.setBackgroundColor(colorBG);
        }

		// Instantiate a vertical ViewPager and a pager adapter
        loadFragments();
        mPagerAdapter = new ToursPagerAdapter(getSupportFragmentManager(), fragments);

        VerticalToursViewPager mPager = (VerticalToursViewPager) findViewById(R.id.tours_pager_vertical);
        mPager.setAdapter(mPagerAdapter);
        // Both calls read fragments.size() right after loadFragments returns, so they count only
        // the cards its callback has added by then; with one card or none, swiping stays off, and
        // the offscreen limit keeps every card's page alive.
        mPager.setPagingEnabled(fragments.size() > 1);
        mPager.setOffscreenPageLimit(fragments.size());
        updateSizeViewPager();
	}

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("DEBUG", "onResume ToursActivity");
    }

    /**
     * Update the page width of the viewpager according to the orientation and the number of tours
     */
    private void updateSizeViewPager() {
        Log.e("DEBUG", "updateSizeViewPager");
        orientation = getResources().getConfiguration().orientation;

        // In landscape a single card fills the page (width 1f); otherwise the integer resource is
        // read as a percentage, so 80 gives 0.8 of the pager width.
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if(fragments.size() == 1) {
                mPagerAdapter.setPageWidth(1f);
            }
            else {
                int sizePageVertical = getResources().getInteger(R.integer.tours_size_page_vertical);
                mPagerAdapter.setPageWidth(sizePageVertical / 100f);
            }

        }
        else {
            int sizePageHorizontal = getResources().getInteger(R.integer.tours_size_page_horizontal);
            mPagerAdapter.setPageWidth(sizePageHorizontal / 100f);
        }
        // Makes the pager rebuild its pages so that the new width takes effect.
        mPagerAdapter.notifyDataSetChanged();
    }

	/**
	 * Skips a null downloader and catches any exception from stopping, so a failed stop never
	 * keeps the caller from going on.
	 */
	private void clearAllDownloadTasks() {
        if(this.dataDownload != null) {
            try {
                this.dataDownload.stopDownloadAssetsTasks();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}

    private void loadFragments() {
        // A fresh list on each call; the persistence callback fills this new list, so cards from
        // an earlier call are not kept.
        this.fragments = new ArrayList<Fragment>();
        dataPersistence.getApplicationById(dataPersistence.getApplicationId(), new PersistenceHandler() {
            @Override
            public void onSuccessLoadApplication(Application application) {

                Log.e("DEBUG", "onSuccessLoadApplication " + application.getLastModified());

                // initUI's theme colour replaces the image, so the image is loaded only without it.
                if(ThemeManager.getInstance().getAssetUri("theme_tour_bg_image") != null && ThemeManager.getInstance().getProperty("theme_tour_bg_color") == null) {
                    dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_tour_bg_image"), new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB source) {
                            if (source != null) {
                                Bitmap bmp = Image.createBitmapFromAssetPaht(ToursActivity.this, source.getFilePath());
                                if (bmp != null)
                                    background.setImageBitmap(bmp);
                                else
                                    Log.e("DEBUG", "bmp is null");
                            }
                        }
                    });
                }

                // Tour ids listed in this resource array never get a card: an entry "t2" drops the
                // tour whose id is "t2", and null entries match nothing.
                String[] skipTourIds = getResources().getStringArray(R.array.tours_skip_tour_ids);

                // An application without TourRef elements has a null list: no card.
                for (TourRef tourRef : application.getTourRefList() != null ? application.getTourRefList() : new ArrayList<TourRef>()) {
                    // load only the tours of the current application language
                    if(tourRef.getLang().equals(((OrpheoApplication)getApplicationContext()).getLanguage().getLang())) {
                        boolean skipTour = false;
                        for (String tourId : skipTourIds) {
                            if(tourId != null && tourId.equals(tourRef.getId())) skipTour = true;
                        }

                        if(!skipTour) {
                            Log.e("DEBUG", "add tour download item " + tourRef.getId());

                            // Each card receives the tour's id, title, image, description and path
                            // as arguments and is retained across configuration changes.
                            ToursItemFragment tourItemFragment = new ToursItemFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("TOUR_REF_ID", tourRef.getId());
                            bundle.putString("TOUR_REF_TITLE", tourRef.getTitle());
                            bundle.putString("TOUR_REF_IMAGE", tourRef.getImage());
                            bundle.putString("TOUR_REF_DESCRIPTION", tourRef.getDescription());
                            bundle.putString("TOUR_REF_IMAGE", tourRef.getImage());
                            bundle.putString("TOUR_REF_PATH", tourRef.getPath());
                            Log.e("DEBUG", "setArguments");
                            tourItemFragment.setArguments(bundle);
                            tourItemFragment.setRetainInstance(true);
                            fragments.add(tourItemFragment);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first; downloads are then stopped here, and onDestroy stops
        // them again through the same guarded helper.
        super.onBackPressed();

        clearAllDownloadTasks();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();

    	clearAllDownloadTasks();
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // When the activity handles a configuration change itself, page widths are recomputed and
        // each card refreshes its tour state.
        updateSizeViewPager();

        for (Fragment f : fragments) {
            ((ToursItemFragment) f).updateCurrentTourState();
        }

    }

    @Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

        // Acts only with both neo flags on and focus lost: the broadcast asks the system to close
        // the system dialogs that took focus.
        if (getResources().getBoolean(R.bool.neo) && getResources()
                .getBoolean(R.bool.neo_disable_power_button) && !hasFocus) {
            // NEO
            Intent closeDialog = new Intent(
                    Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }
	}
}
