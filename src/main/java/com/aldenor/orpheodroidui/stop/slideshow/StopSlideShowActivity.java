/*
 * Shows a stop's images as a swipeable slideshow, with an optional circle indicator, left/right
 * arrows and a sliding-up description panel. onCreate binds the views, then loadData reads theme
 * and stop settings and builds the inherited mImages list from the stop's image assets.
 * initSlideShow then decodes those images into bitmaps for the pager. The page-change listener
 * keeps the description and arrow states in step with the page, and it is fired by hand for page 0
 * after setup. Theme values are read first, and stop properties then override the bubbles and
 * arrows flags.
 */
package com.aldenor.orpheodroidui.stop.slideshow;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Content;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.SlidingDescriptionActivity;
import com.aldenor.orpheodroidutils.Image;
import com.aldenor.orpheodroidutils.slideshow.ImagePagerAdapter;
import com.aldenor.orpheodroidutils.slideshow.ImageViewPager;
import com.sothree.slidinguppanel.ScrollableViewHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class StopSlideShowActivity extends SlidingDescriptionActivity {

	private RelativeLayout mLayout;
	private ImageView mBackground;
	private ImageViewPager mViewPager;
	private CircleIndicator mIndicator;
	private ImageView arrowLeft;
	private ImageView arrowRight;
	private ViewPager.OnPageChangeListener onPageChangeListener;
	
	// ActionBar
	private OrpheoActionBar actionBar;
	
	private String mDescription;

    private IDataPersistence dataPersistence;
    /**
     * Defaults for the circle indicator (on) and arrows (off). The theme and then the stop's
     * gallery_display_* properties may change them, and they only take effect with more than one
     * image.
     */
    private boolean displayBubbles = true;
    private boolean displayArrows = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Applies only when both neo flags are true. Losing focus then broadcasts
        // ACTION_CLOSE_SYSTEM_DIALOGS, which asks the system to close open system dialogs that
        // took focus from this window.
        if (this.getResources().getBoolean(R.bool.neo) && this.getResources().getBoolean(R.bool.neo_disable_power_button)) {
            if (!hasFocus) {
                Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                sendBroadcast(closeDialog);
            }
        }
    }


    @Override
	public void pause() {
		
	}

	@Override
	public void resume() {
		
	}

	@Override
	public void finishActivity() {
		finish();
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This translated title is replaced by the stop's title in loadData.
		actionBar = new OrpheoActionBar(this, this, getSupportActionBar());
		actionBar.setTitle(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("app_name_title_bar"));
		actionBar.hideHome();


		setContentView(R.layout.stop_slideshow);

		mLayout = (RelativeLayout) findViewById(R.id.stop_slideshow_root_layout);
		mBackground = (ImageView) findViewById(R.id.stop_slideshow_background_imageview);
		mViewPager = (ImageViewPager) findViewById(R.id.stop_slideshow_viewpager);
		mIndicator = (CircleIndicator) findViewById(R.id.stop_slideshow_indicator);
		slidingContentDescription = (TextView) findViewById(R.id.stop_slideshow_sliding_content_textview);
		slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.stop_slideshow_sliding_panel);
		slidingContent = (RelativeLayout) findViewById(R.id.stop_slideshow_sliding_content);
		slidingContentImage = (ImageView) findViewById(R.id.stop_slideshow_sliding_content_image);
		slidingContentScrollView = (ScrollView) findViewById(R.id.stop_slideshow_sliding_content_scroll_view);

        arrowLeft = (ImageView) findViewById(R.id.stop_slideshow_arrow_left);
        arrowRight = (ImageView) findViewById(R.id.stop_slideshow_arrow_right);

		// Must follow the view lookups, since loadData writes to mBackground, slidingContent and
		// the action bar.
		loadData();


		slidingUpPanelLayout.setOverlayed(true);
		slidingUpPanelLayout.setScrollableView(slidingContentScrollView);
		slidingUpPanelLayout.setScrollableViewHelper(new ScrollableViewHelper());
		// Reads the panel's current state rather than newState. The handle image is turned to 270
		// degrees when expanded and 90 when collapsed, and collapsing also scrolls the description
		// back to the top.
		slidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
			
			@Override
			public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
					SlidingUpPanelLayout.PanelState newState) {
				if(slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
					slidingContentImage.setRotation(270);
				}
				if(slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
					slidingContentImage.setRotation(90);
					slidingContentScrollView.scrollTo(0, 0);
				}
			}
			
			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				
			}
		});

        arrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ViewPager clamps the index, so left on the first page or right on the last stays
                // put.
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
            }
        });

        arrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            }
        });


        onPageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


            }

            @Override
            public void onPageSelected(int position) {

                // ici changer la description
                updateDescription(position);

                if (arrowLeft != null && arrowRight != null) {

                    // The left arrow is disabled on the first page and the right arrow on the
                    // last page shown (images that failed to load have none). With a single page
                    // both are disabled.
                    if (position == 0) {
                        arrowLeft.setEnabled(false);
                    } else {
                        arrowLeft.setEnabled(true);
                    }
                    if (position == (mViewPager.getAdapter().getCount() - 1)) {
                        arrowRight.setEnabled(false);
                    } else {
                        arrowRight.setEnabled(true);
                    }

                }

            }

        };

        mViewPager.addOnPageChangeListener(onPageChangeListener);
			
		// Must run after onPageChangeListener is assigned, because initSlideShow posts a call to
		// it for page 0.
		initSlideShow();
	}
	
	private void loadData() {

        // Created here because every source lookup in this class, including those in
        // initSlideShow, goes through it.
        dataPersistence = new DataFilesPersistence(this);

		// Background theme
		if(ThemeManager.getInstance().getAssetUri("theme_player_slideshow_bg_image") != null) {

            // The theme's background URI is resolved to a stored file and decoded. If either step
            // fails, the background view is left unchanged.
            dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_player_slideshow_bg_image"), new PersistenceHandler() {

                @Override
                public void onSuccessLoadSource(SourceDB source) {

                    if (source != null) {
                        // Load bitmap
                        Bitmap bmp = Image.createBitmapFromAssetPaht(StopSlideShowActivity.this, source.getFilePath());

                        if (bmp != null) {
                            mBackground.setImageBitmap(bmp);
                        } else {
                            Log.e("DEBUG", "bmp is null");
                        }
                    }
                }

            });

		}
		
		if(ThemeManager.getInstance().getProperty("theme_gallery_image_description_bg_color") != null) {
			slidingContent.setBackgroundColor(ThemeManager.getInstance().getProperty("theme_gallery_image_description_bg_color"));
		}
		
		actionBar.setTitle(mStop.getTitle());

		List<Asset> assetImages = new ArrayList<Asset>();

        // Boolean.parseBoolean gives true only for "true" in any case, so any other theme value
        // turns the flag off.
        if(ThemeManager.getInstance().getPropertyString("gallery_display_bubbles") != null){
            displayBubbles = Boolean.parseBoolean(ThemeManager.getInstance().getPropertyString("gallery_display_bubbles"));
        }

        if(ThemeManager.getInstance().getPropertyString("gallery_display_arrows") != null){
            displayArrows = Boolean.parseBoolean(ThemeManager.getInstance().getPropertyString("gallery_display_arrows"));
        }

		if(mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {
			for(Property p : mStop.getPropertySet().getList()) {
				// Any property whose name contains "description" in any case sets the description;
				// with several, the last one wins.
				if(p.getName().toLowerCase().contains("description")) {
					mDescription = p.getProperty();
				}

                if(p.getName().equalsIgnoreCase("gallery_display_bubbles")) {
                    displayBubbles = Boolean.parseBoolean(p.getProperty());
                }

                if(p.getName().equalsIgnoreCase("gallery_display_arrows")) {
                    displayArrows = Boolean.parseBoolean(p.getProperty());
                }
			}


		}
		
		// On itere sur les listes des asset
		if(mStop.getAssetRefList() != null) {
			// Only refs with usage exactly "image" are taken, matched to tour assets by id. Images
			// keep the order of the ref list, and a tour asset listed twice under that id is added
			// twice.
			for(AssetRef aR : mStop.getAssetRefList()) {
				for(Asset ass : mTour.getAssetList()) {
					if(aR.getUsage().equals("image") && ass.getId().equals(aR.getId())) {
						Log.e("DEBUG", "assetImages ass " + aR.getId());
						assetImages.add(ass);
					}
				}
			}
		}

		// Ajout de toutes les images
		for(Asset ass : assetImages) {
			// Creation d'un objet Image
			com.aldenor.orpheodroidutils.slideshow.Image img = new com.aldenor.orpheodroidutils.slideshow.Image();
			
			// Ajout de l'uri dans Image
			if(ass.getSourceList() != null) {
				// Only a source whose part is "image" sets the URI; with several, the last wins,
				// and with none uri is not set here.
				for(Source s : ass.getSourceList()) {
					if(s.getPart().equals("image")) {
						img.uri =  s.getUri();
					}
				}
			}
			
			if(ass.getContentList() != null) {
				for(Content c : ass.getContentList()) {
					
				}
			}
			
			if(ass.getPropertySet() != null && ass.getPropertySet().getList() != null) {
				for(Property p : ass.getPropertySet().getList()) {
					// Case-sensitive substring match, so a longer name such as "image_title_en"
					// also sets the title; the last match wins.
					if(p.getName().contains("image_title")) {
						img.title = p.getProperty();
					}
					
					if(p.getName().contains("image_legend")) {
						img.legend = p.getProperty();
					}
					
					if(p.getName().contains("image_copyright")) {
						img.copyright = p.getProperty();
					}
				}
			}


				Log.e("DEBUG", "add image " + img.uri);
				// Every image asset adds an entry, even one whose URI or texts were never set.
				mImages.add(img);

		}
						
	}

	/**
	 * Resolves each entry's URI to a stored file and decodes it, adding only decoded bitmaps to
	 * the pager's list, so a failure just drops that page. The indicator and arrows are decided
	 * from mImages.size(), not from the bitmap count. For example, three images with one failed
	 * decode give two pages with the indicator attached. One image gives no indicator and hidden
	 * arrows.
	 */
	private void initSlideShow() {

        final List<Bitmap> bitmaps = new ArrayList<Bitmap>();

        for(com.aldenor.orpheodroidutils.slideshow.Image imageSlide : mImages) {
            Log.e("DEBUG","image.uri "+imageSlide.uri);
            dataPersistence.getSourceByUri(imageSlide.uri, new PersistenceHandler() {

                @Override
                public void onSuccessLoadSource(SourceDB source) {

                    if (source != null) {
                        // Load bitmap
                        Bitmap bmp = Image.createBitmapFromAssetPaht(StopSlideShowActivity.this, source.getFilePath());

                        if (bmp != null) {
                            bitmaps.add(bmp);
                        }
                    }
                }
            });
        }

        // A tap on any page toggles the description panel; any state other than INVISIBLE,
        // including GONE, becomes INVISIBLE.
        mViewPager.setAdapter(new ImagePagerAdapter(this, bitmaps, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggle le sliding content
				if(slidingContent.getVisibility() == View.INVISIBLE) {
					slidingContent.setVisibility(View.VISIBLE);
				} else {
					slidingContent.setVisibility(View.INVISIBLE);
				}
			}
		}));

        Log.e("DEBUG","mImages.size() "+mImages.size());

        // Both conditions must hold; otherwise the indicator is hidden but keeps its space
        // (INVISIBLE).
        if(mImages.size() > 1 && displayBubbles) {
            // Ajout du viewpager au CircleIndicator
            if(displayBubbles) {
                mIndicator.setViewPager(mViewPager);
            }
        } else{
            mIndicator.setVisibility(View.INVISIBLE);
        }
        if(mImages.size() > 1 && displayArrows) {
           if(displayArrows) {
                arrowLeft.setVisibility((View.VISIBLE));
                arrowRight.setVisibility((View.VISIBLE));

            }
        }else{
               arrowLeft.setVisibility(View.INVISIBLE);
               arrowRight.setVisibility(View.INVISIBLE);
           }

        // ViewPager does not report the page it starts on, so page 0 is announced by hand. Posting
        // defers the call until after the current setup has finished on the UI thread.
        mViewPager.post(new Runnable() {

            @Override
            public void run() {
                onPageChangeListener.onPageSelected(0);
            }

        });
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
