package com.aldenor.orpheodroidui.stop.flip;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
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
import com.sothree.slidinguppanel.ScrollableViewHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

public class StopFlipImagesActivity extends SlidingDescriptionActivity { 
	
	private RelativeLayout layoutAnimation;
	private ImageView mFlipImage1;
    private ImageView mFlipImage2;
	
	private RelativeLayout mLayout;
	private ImageView mBackground;
	private IDataPersistence dataPersistence;
	
	private OrpheoActionBar actionBar;
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
		// Only when both the neo and neo_disable_power_button flags are true does losing focus
		// broadcast the system's close-dialogs action, dismissing system dialogs that opened over
		// the activity.
		if (this.getResources().getBoolean(R.bool.neo)) {
			if (this.getResources().getBoolean(R.bool.neo_disable_power_button)) {
		        if(!hasFocus) {
		            Intent closeDialog = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
		            sendBroadcast(closeDialog);
		        } 
			}
		}
	}
	
	public StopFlipImagesActivity() {
		
	}
	
	/**
	 * These base-class hooks are left empty, so this screen does nothing when they are called.
	 */
	@Override
	public void pause() {

	}

	@Override
	public void resume() {
		
	}
	
	@Override
	public void finishActivity() {
				
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		actionBar = new OrpheoActionBar(this, this, this.getSupportActionBar());
		actionBar.setTitle(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("app_name_title_bar"));
        actionBar.hideHome();
		
		setContentView(R.layout.stop_flip_images);
		
		mLayout = (RelativeLayout)findViewById(R.id.stop_flip_images_root_layout);
		mBackground = (ImageView)findViewById(R.id.stop_flip_images_background_imageview);
		
		slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.stop_flip_images_sliding_panel);
		slidingContent = (RelativeLayout) findViewById(R.id.stop_flip_images_sliding_content);
		slidingContentImage = (ImageView) findViewById(R.id.stop_flip_images_sliding_content_image);
		slidingContentScrollView = (ScrollView) findViewById(R.id.stop_flip_images_sliding_content_scroll_view);
        slidingContentDescription = (TextView) findViewById(R.id.stop_flip_images_sliding_content_textview);
        
        layoutAnimation = (RelativeLayout)findViewById(R.id.stop_flip_images_animation_layout);
        mFlipImage1 = (ImageView)findViewById(R.id.stop_flip_images_image_1);
        mFlipImage2 = (ImageView)findViewById(R.id.stop_flip_images_image_2);
		
		
		dataPersistence = new DataFilesPersistence(this);
		
		// The background is requested only when the theme names an asset for it; otherwise the
		// layout's default image stays.
		if (ThemeManager.getInstance().getAssetUri("theme_player_flip_images_bg_image") != null) {
			dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_player_flip_images_bg_image"), new PersistenceHandler() {
				@Override
				public void onSuccessLoadSource(SourceDB source) {
					if (source != null) {
						 Bitmap bmp = Image.createBitmapFromAssetPaht(StopFlipImagesActivity.this, source.getFilePath());
						 if (bmp != null) {
							 mBackground.setImageBitmap(bmp);
						 } else {
							 Log.e("DEBUG", "bmp is null");
						 }
					}
				}
			});
		}
		
		actionBar.setTitle(mStop.getTitle());
		
		List<Asset> assetImages = new ArrayList<Asset>();
		
		// For each of the stop's refs, every tour asset is scanned. Refs with usage "image" add
		// their matching assets in ref order, and duplicates add the same asset again.
		if (mStop.getAssetRefList() != null) {
			 for (AssetRef assetRef : mStop.getAssetRefList()) {
				 for (Asset ass : mTour.getAssetList()) {
					 if(assetRef.getUsage().equals("image") && ass.getId().equals(assetRef.getId())) {
						 Log.e("DEBUG", "assetImages ass " + assetRef.getId());
						 assetImages.add(ass);
					 }
				 }
			 }
		}
		
		for (Asset ass : assetImages) {
			com.aldenor.orpheodroidutils.slideshow.Image image = new com.aldenor.orpheodroidutils.slideshow.Image();
			if (ass.getSourceList() != null) {
				 for (Source source : ass.getSourceList()) {
					 if(source.getPart().equals("image")) {
						 image.uri = source.getUri();
					 }
				 }
			}
			if (ass.getContentList() != null) {
				for (Content content : ass.getContentList()) {
					
				}
			}
			// The match is a substring test, so a property named "image_title_en" also sets the
			// title. If several names match, the last one in the list wins.
			if (ass.getPropertySet() != null && ass.getPropertySet().getList() != null) {
				for (Property p : ass.getPropertySet().getList()) {
					if(p.getName().contains("image_title")) {
						image.title = p.getProperty();
					}
					if(p.getName().contains("image_legend")) {
						image.legend = p.getProperty();
					}
					if(p.getName().contains("image_copyright")) {
						image.copyright = p.getProperty();
					}
				}
			}
			Log.e("DEBUG", "add image " + image.uri);
			mImages.add(image);
			// Runs after every image is added, so its touch listeners are reinstalled each time.
			// Bitmaps load only on the call where the list holds exactly two entries.
			initFlipImages();
		}

		
		// The panel background is recolored only when the theme provides a color.
		if (ThemeManager.getInstance().getProperty("theme_gallery_image_description_bg_color") != null) {
			slidingContent.setBackgroundColor(ThemeManager.getInstance().getProperty("theme_gallery_image_description_bg_color"));
		}
		
		slidingUpPanelLayout.setOverlayed(true);
		slidingUpPanelLayout.setScrollableView(slidingContentScrollView);
		slidingUpPanelLayout.setScrollableViewHelper(new ScrollableViewHelper());
		
		slidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
			@Override
			public void onPanelSlide(View panel, float slideOffset) {

			}

			@Override
			public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
					SlidingUpPanelLayout.PanelState newState) {
				
				// Uses the layout's current state rather than newState. The indicator image is
				// rotated to 270 when expanded and 90 when collapsed, and collapsing scrolls the
				// description back to the top.
				if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
					slidingContentImage.setRotation(270);
				}
				if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
					slidingContentImage.setRotation(90);
					slidingContentScrollView.scrollTo(0, 0);
				}
			}
		});
		
	}
	
	
	private void initFlipImages() {
		
		// Exactly two images are loaded, one into each view. With fewer, both views stay empty.
		// With three or more, the two loaded when the list reached two are kept.
		if (mImages.size() == 2) {
			
			try {
				dataPersistence.getSourceByUri(mImages.get(0).uri, new PersistenceHandler() {
					@Override
					public void onSuccessLoadSource(SourceDB source) {
							 Bitmap bmp = Image.createBitmapFromAssetPaht(StopFlipImagesActivity.this, source.getFilePath());
							 if (bmp != null) {
								 Log.e("DEBUG", "set image bitmap");
								 mFlipImage1.setImageBitmap(bmp);
							 } else {
								 Log.e("DEBUG", "bmp is null");
							 }	 
					}
				});
				
				dataPersistence.getSourceByUri(mImages.get(1).uri, new PersistenceHandler() {
					@Override
					public void onSuccessLoadSource(SourceDB source) {
							 Bitmap bmp = Image.createBitmapFromAssetPaht(StopFlipImagesActivity.this, source.getFilePath());
							 if (bmp != null) {
								 Log.e("DEBUG", "set image bitmap");
								 mFlipImage2.setImageBitmap(bmp);
							 } else {
								 Log.e("DEBUG", "bmp is null");
							 }	 
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Each call resets the description to the first image.
		updateDescription(0);
		
		mFlipImage1.setOnTouchListener(new OnSwipeTouchListener(this) {

            @Override
            public void onSwipeRight() {
            	// The size arguments are the other image's centre point, for example 200 and 150
            	// for a 400×300 view. The indices passed to updateDescription mirror each other: a
            	// swipe on the first image sends 1 right and 0 left, while a swipe on the second
            	// sends 0 right and 1 left.
            	FlipAnimator flipAnimation = new FlipAnimator(mFlipImage1, mFlipImage2, mFlipImage2.getWidth() / 2, mFlipImage2.getHeight() / 2);
            	// Right swipes call reverse before starting; left swipes start the animator as
            	// built.
            	flipAnimation.reverse();
            	layoutAnimation.startAnimation(flipAnimation);
            	
            	updateDescription(1);
            }

            @Override
            public void onSwipeLeft() {
            	FlipAnimator flipAnimation = new FlipAnimator(mFlipImage1, mFlipImage2, mFlipImage2.getWidth() / 2, mFlipImage2.getHeight() / 2);
            	layoutAnimation.startAnimation(flipAnimation);

            	updateDescription(0);
            }
        });
		
		mFlipImage2.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
            	// Same as the first image's listener with the two views swapped, so the animator
            	// is centred on mFlipImage1.
            	FlipAnimator flipAnimation = new FlipAnimator(mFlipImage2, mFlipImage1, mFlipImage1.getWidth() / 2, mFlipImage1.getHeight() / 2);
            	flipAnimation.reverse();
            	layoutAnimation.startAnimation(flipAnimation);
            	updateDescription(0);
            }

            @Override
            public void onSwipeLeft() {
            	FlipAnimator flipAnimation = new FlipAnimator(mFlipImage2, mFlipImage1, mFlipImage1.getWidth() / 2, mFlipImage1.getHeight() / 2);
            	layoutAnimation.startAnimation(flipAnimation);
    
            	updateDescription(1);
            }
        });
		
	}

}
