/*
 * Builds the context screen shown before an AR stop, from assets that the inherited stop (mStop)
 * references and that the inherited tour (mTour) defines. onCreate binds the views and calls
 * setAR, which fills the screen from those assets. The "context_ar" asset supplies a vignette, an
 * audio clip with play and replay controls, and HTML text. The "images_context" assets fill a
 * swipeable slideshow whose pages open a full-screen viewer. The footer, or an empty context,
 * leads to StopARActivity through next(), which also finishes this screen.
 */
package com.aldenor.orpheodroidui.stop.ar;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Content;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.image.StopImageFullScreenActivity;
import com.aldenor.orpheodroidutils.slideshow.Image;
import com.aldenor.orpheodroidutils.slideshow.ImagePagerAdapter;
import com.aldenor.orpheodroidutils.slideshow.ImageViewPager;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class StopARContextActivity extends StopActivity { 
	
	private MediaPlayer mPlayer;
	
	private LinearLayout mLayout;
	
	private OrpheoActionBar actionBar;
	
	private boolean contextARFound = false;
	private boolean audioARFound = false;
	
	private TextView mTextView;
	private TextView textview;
	private ImageView vignette;
	private ImageView play;
	private ImageView replay;
	
	private ImageViewPager mViewPager;
	private CircleIndicator mIndicator;
	
	private RelativeLayout next;
	
	private List<Image> mImages = new ArrayList<Image>();
	
	private IDataPersistence dataPersistence;
	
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
	
	public StopARContextActivity() {
		
	}
	
	/**
	 * These base-class hooks are left empty, so this screen does nothing when StopActivity calls
	 * them.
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Log.e("MENU", "onCreate StopARActivity");
		
		actionBar = new OrpheoActionBar(this, this, this.getSupportActionBar());
		actionBar.hideHome();
		
		setContentView(R.layout.stop_ar_context);
	    
		 mLayout = (LinearLayout)findViewById(R.id.stop_ar_context_layout);
		 
		 textview = (TextView)findViewById(R.id.stop_ar_context_header_textview);
		 vignette = (ImageView)findViewById(R.id.stop_ar_context_header_vignette);
		 next = (RelativeLayout)findViewById(R.id.stop_ar_context_footer_layout);
		 play = (ImageView)findViewById(R.id.stop_ar_context_player_play);
		 replay = (ImageView)findViewById(R.id.stop_ar_context_player_replay);
		 
		 mViewPager = (ImageViewPager)findViewById(R.id.stop_ar_context_viewpager);
		 mIndicator = (CircleIndicator)findViewById(R.id.stop_ar_context_indicator);
		 
		 play.setVisibility(View.INVISIBLE);
		 replay.setVisibility(View.INVISIBLE);
		 
		 // Every source lookup in setAR goes through this instance, so it must be created before
		 // setAR runs.
		 dataPersistence = new DataFilesPersistence(this);
		 
		 actionBar.setTitle(mStop.getTitle());
		 
		 setAR();
		 
			// The footer is the manual way forward; setAR may already have called next() when
			// there is nothing to show.
			next.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					next();
				}
				
			});
		 
	}
	
	/**
	 * Both extras carry ids rather than objects, so the next activity must look the tour and stop
	 * up again. finish() takes this screen off the back stack.
	 */
	private void next() {
		
		Intent intent = new Intent(this, StopARActivity.class);
		intent.putExtra("tour", mTour.getId());
		intent.putExtra("stop", mStop.getId());
		startActivity(intent);
		
		finish();
		
	}

	
	@SuppressLint("NewApi")
	private void setAR() {
		
		Asset context = null;
		
		List<Asset> assetImages = new ArrayList<Asset>();
		
		// Every asset ref is compared against every tour asset, so the work is refs × assets. If
		// several refs are "context_ar", the last match wins. Image assets keep ref order, and a
		// tour listing the same id twice adds that asset twice.
		for (AssetRef assetRef : mStop.getAssetRefList()) {
			for (Asset ass : mTour.getAssetList()) {
				if(assetRef.getUsage().equals("context_ar") && ass.getId().equals(assetRef.getId())) {
					context = ass;
				}
				if(assetRef.getUsage().equals("images_context") && ass.getId().equals(assetRef.getId())) {
					assetImages.add(ass);
				}
			}
		}
		
		// The usage and part names here are compared case-sensitively, unlike the context asset's
		// parts below. With two "image" sources, the later URI overwrites the earlier one. An
		// asset with no matching parts still yields an Image whose fields are left unset.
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
					if(content.getPart().equals("title_field")) {
						image.title = content.getData();
					}
					if(content.getPart().equals("legende")) {
						image.legend = content.getData();
					}
				}
			}
			mImages.add(image);
		}
		
		if (context != null) {
			if (context.getSourceList() != null) {
				 for (Source source : context.getSourceList()) {
					// A single context asset can hold both a vignette and an audio source. Each
					// one starts its own lookup, and its callback updates the view or the player.
					if(source.getPart().equalsIgnoreCase("vignette")){
						dataPersistence.getSourceByUri(source.getUri(), new PersistenceHandler() {
							@Override
							public void onSuccessLoadSource(SourceDB source) {
								
									Bitmap bmp = com.aldenor.orpheodroidutils.Image.createBitmapFromAssetPaht(StopARContextActivity.this, source.getFilePath());
									if (bmp != null) {
										vignette.setImageBitmap(bmp);
									} else {
										Log.e("DEBUG", "bmp is null");
									}
									
							}
						});
					}
					
					if(source.getPart().equalsIgnoreCase("audio")){
						dataPersistence.getSourceByUri(source.getUri(), new PersistenceHandler() {
							@Override
							public void onSuccessLoadSource(SourceDB source) {
								
									// The flag is set before the file is opened, so even an
									// unplayable file counts as audio. It affects the skip test at
									// the end of setAR only if this callback has already run by
									// then.
									audioARFound = true;
									Log.e("DEBUG", "resume sound " + source.getFilePath());
									try {
									        FileInputStream fis = new FileInputStream(source.getFilePath());
									        FileDescriptor fd = fis.getFD();
									        mPlayer = new MediaPlayer();
									        mPlayer.setDataSource(fd);
									        mPlayer.prepare();
									        // The stream is closed only after prepare() has
									        // returned.
									        fis.close();
									    } catch (Exception e) {
									        e.printStackTrace();
									        // An audio file that cannot be opened or prepared leaves no player and no controls.
									        if (mPlayer != null) mPlayer.release();
									        mPlayer = null;
									        return;
									    }
									// Once prepared, playback starts and the play and replay
									// controls, hidden in onCreate, become visible.
									mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
										@Override
										public void onPrepared(MediaPlayer mp) {
											mp.start();
											play.setVisibility(View.VISIBLE);
											replay.setVisibility(View.VISIBLE);
											
											play.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
														// The icon shows the action the next tap will take:
														// play while paused, pause while playing.
														if (mPlayer.isPlaying()) {
															play.setImageResource(R.drawable.mediacontroller_play);
															mPlayer.pause();
															
														} else {
															play.setImageResource(R.drawable.mediacontroller_pause);
															mPlayer.start();
														}
													
												}
											});
											
											replay.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													// Restarts from zero whether the clip was playing or
													// paused, and sets the toggle icon to pause to
													// match.
													play.setImageResource(R.drawable.mediacontroller_pause);
													mPlayer.seekTo(0);
													mPlayer.start();
												}
											});
										}
									});
							}
						});
					}
				 }
			}
			if (context.getContentList() != null) {
				 for (Content content : context.getContentList()) {
					 // The HTML text is made scrollable inside its TextView. With more than one
					 // "context" part, the last one's text is displayed.
					 if(content.getPart().equalsIgnoreCase("context")){
						 
						 contextARFound = true;
						 
						 textview.setText(Html.fromHtml(content.getData()));

						 textview.setMovementMethod(new ScrollingMovementMethod()); 
					 }
				 }
			}
		 } else {
			 Log.e("DEBUG", "context ar is null :(");
		 }
		
		// Only sources that resolve and decode to a bitmap go into this list, so it can hold fewer
		// pages than mImages has entries.
		final List<Bitmap> bitmaps = new ArrayList<Bitmap>();
		for(Image image : mImages) {
			 Log.e("DEBUG", "image.uri " + image.uri);
			 dataPersistence.getSourceByUri(image.uri, new PersistenceHandler() {
				 	@Override
		        	public void onSuccessLoadSource(SourceDB source) {
				 		
				 		if (source != null) {
				 			
							 Bitmap bmp = com.aldenor.orpheodroidutils.Image.createBitmapFromAssetPaht(StopARContextActivity.this, source.getFilePath());
							 
							 if (bmp != null) {
								 bitmaps.add(bmp);
							 }
					 
				 		}
		        	}
		     });
			 
		}
         
        
        mViewPager.setAdapter(new ImagePagerAdapter(this, bitmaps, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The full-screen viewer receives ids and the usage key "images_context", not the
				// bitmaps, so it rebuilds the image list itself.
				Intent intent = new Intent(StopARContextActivity.this, StopImageFullScreenActivity.class);
				intent.putExtra("tour", mTour.getId());
				intent.putExtra("stop", mStop.getId());
				intent.putExtra("images_type", "images_context");
				startActivity(intent);
			}
        }));

		 Log.e("DEBUG", "mImages.size() " + mImages.size());
         
        // The page indicator is hidden for zero or one image; for example, a single context image
        // shows no dots.
        if (mImages.size() <= 1) {
        	mIndicator.setVisibility(View.INVISIBLE);
        }
        
        mIndicator.setViewPager(mViewPager);

        mViewPager.post(new Runnable() {
          @Override
          public void run() {
            if (onPageChangeListener != null) {
              onPageChangeListener.onPageSelected(0);
            }
          }
        });
        
        if (mImages.size() == 0) {
        	
        }
		 
		 // When there are no images, no audio flag and no context text, the screen moves straight
		 // on to StopARActivity and finishes.
		 if (mImages.size() == 0 && !audioARFound && !contextARFound) {
			 next();
		 }
		 
	}
	
	private ViewPager.OnPageChangeListener onPageChangeListener;
	
	@Override
	public void onDestroy() {
		// The player exists only if an audio source loaded and prepared successfully, so it is
		// checked before stopping.
		if (mPlayer != null) {
			mPlayer.stop();
		}
		super.onDestroy();
	}
}
