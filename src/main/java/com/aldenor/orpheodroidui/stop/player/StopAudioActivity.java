/*
 * Plays a stop's audio track while showing its image slideshow, captions, background picture and
 * optional HTML description. onCreate reads the stop's and the theme's properties, builds one
 * placeholder slide per image asset, and asks the DownloadManager for the stop's assets. Each
 * downloaded asset fills in the audio path, a slide bitmap or the background, and the audio asset
 * triggers initPlayer. initPlayer either hands playback to a synchro task or creates a local
 * MediaPlayer that this activity drives through the MediaPlayerControl methods. Once the audio is
 * prepared, a background loop moves the slideshow to the image whose timecode the playback
 * position has reached, and it pauses while the user browses by hand.
 */
package com.aldenor.orpheodroidui.stop.player;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.player.synchro.RequestSynchroTaskThenPlay;
import com.aldenor.orpheodroidutils.slideshow.Image;
import com.aldenor.orpheodroidutils.slideshow.ImagePagerAdapter;
import com.aldenor.orpheodroidutils.slideshow.ImageViewPager;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

/**
 * Acts as the MediaController's player backend: the controller calls the interface methods at the
 * end of the class, and they forward to mMediaPlayer.
 */
public class StopAudioActivity extends StopActivity implements MediaController.MediaPlayerControl {

    /**
     * Created only when the stop defines both synchro properties; onDestroy stops it and cancels
     * it.
     */
    private RequestSynchroTaskThenPlay task;

    /**
     * Null until initPlayer takes the local-playback branch and again after onDestroy, so every
     * use outside that path has to tolerate null.
     */
    private MediaPlayer mMediaPlayer;
    private MediaController mMediaController;
    private ImageView mBackground;
    private RelativeLayout mLayout;
    private TextView mTextView;
    private ImageViewPager mViewPager;
    private CircleIndicator mIndicator;
    private ViewPager.OnPageChangeListener onPageChangeListener;

    private String mAudioFilePath;
    private OrpheoActionBar actionBar;

    /**
     * Milliseconds the controller stays visible after each show call made from this class.
     */
    private int MEDIA_CONTROL_TIMEOUT = 4000;
    /**
     * Playback position saved in onSaveInstanceState and restored by playAudio; -1 means nothing
     * was saved, and seekTo ignores that value.
     */
    private int mPreviousPosition = -1;

    /**
     * Whether playback should start once the audio is prepared; it is true on a first launch and
     * restored from the saved state after recreation.
     */
    private boolean isPlaying = true;
    private List<Image> mImages = new ArrayList<Image>();
    /**
     * Holds the current bitmap for each image asset; the loading placeholder is stored first and
     * replaced when the file arrives, and updateViewPager compares against the placeholder to
     * count finished downloads.
     */
    private HashMap<Asset, Bitmap> mImageBitmaps = new HashMap<Asset, Bitmap>();
    /**
     * One counter per slide, passed to ImagePagerAdapter; updateViewPager raises it each time the
     * slide holds a real bitmap and sets every entry to the image count once all images are in.
     */
    private List<Integer> mNbTimesDownloadedSourceImage = new ArrayList<Integer>();
    private String mDescription = null;
    private WebView webviewDescription;
    private boolean isWebviewDescriptionDisplayed = false;

    private String mTimesImages = null;
    private Bitmap defaultBmpImage;
    private Animation fadeInEffect;
    private IDataPersistence dataPersistence;

    /**
     * The playback path switches to RequestSynchroTaskThenPlay only when this field and
     * mSynchroNTPServer are both non-null.
     */
    private String mSynchroURLStartVideo = null;
    private String mSynchroNTPServer = null;

    private ImageView arrowRight, arrowLeft;

    /**
     * On builds where both neo flags are set, losing window focus broadcasts
     * ACTION_CLOSE_SYSTEM_DIALOGS, which closes any system dialog that took focus (such as the
     * power menu) so the player stays in front.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (getResources().getBoolean(R.bool.neo)
                && getResources().getBoolean(R.bool.neo_disable_power_button)) {
            if (!hasFocus) {

                Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

                sendBroadcast(closeDialog);
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.stop_audio);
        actionBar = new OrpheoActionBar(this, this, this.getSupportActionBar());

        actionBar.setTitle(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("app_name_title_bar"));
        actionBar.hideHome();

        Intent intent = getIntent();
        // getExtras() is dereferenced without a check, so the launching intent must carry an
        // extras bundle, even one without these keys; a missing key leaves the value at 0, which
        // disables the catch-up seek in onPrepared.
        if (intent.getExtras().containsKey("timecode")) {
            timecode = intent.getExtras().getInt("timecode");
        }
        if (intent.getExtras().containsKey("timestamp")) {
            timestamp = intent.getExtras().getLong("timestamp");
        }
        // Init
        if (savedInstanceState != null) {
            // Restores the playback position and play state that onSaveInstanceState stored before
            // a recreation.
            if (savedInstanceState.containsKey("PreviousPosition")) {
                mPreviousPosition = savedInstanceState.getInt("PreviousPosition");
            }
            if (savedInstanceState.containsKey("IsPlaying")) {
                isPlaying = savedInstanceState.getBoolean("IsPlaying");
            }
        }


        mLayout = (RelativeLayout) findViewById(R.id.stop_audio_root_layout);
        mBackground = (ImageView) findViewById(R.id.stop_audio_background_imageview);
        mViewPager = (ImageViewPager) findViewById(R.id.stop_audio_viewpager);
        mIndicator = (CircleIndicator) findViewById(R.id.stop_audio_indicator);
        mTextView = (TextView) findViewById(R.id.stop_audio_textview);
        webviewDescription = (WebView) findViewById(R.id.stop_audio_webview_description);
        arrowLeft = (ImageView) findViewById(R.id.stop_audio_arrow_letf);
        arrowRight = (ImageView) findViewById(R.id.stop_audio_arrow_right);

        mTextView.setMovementMethod(new ScrollingMovementMethod());
        // A plain WebViewClient makes links in the description open inside this WebView; file
        // access from file URLs is switched off where the API exists.
        webviewDescription.setWebViewClient(new WebViewClient());
        webviewDescription.getSettings().setJavaScriptEnabled(true);
        webviewDescription.getSettings().setBuiltInZoomControls(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webviewDescription.getSettings().setAllowFileAccessFromFileURLs(false);
            webviewDescription.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        webviewDescription.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);

        onPageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                try {
                    String text = "";

                    if (mImages.get(position).title != null) {
                        text += "<b>"
                                + mImages.get(position).title
                                + "</b>";
                    }

                    if (mImages.get(position).legend != null) {
                        if (mImages.get(position).title != null)
                            text += "<br />";
                        text += "<i>"
                                + mImages.get(position).legend
                                + "</i>";
                    }

                    if (mImages.get(position).copyright != null) {
                        if (mImages.get(position).title != null
                                || mImages.get(position).legend != null)
                            text += "<br />";
                        text += mImages.get(position).copyright;
                    }

                    // The HTML is parsed to styled text and then joined to a String, so the
                    // TextView receives the plain characters without the bold and italic spans.
                    mTextView.setText(""
                            + Html.fromHtml(text));
                    if (position == 0) {
                        arrowLeft.setEnabled(false);
                    } else {
                        arrowLeft.setEnabled(true);
                    }
                    if (position == mImages.size() - 1) {
                        arrowRight.setEnabled(false);
                    } else {
                        arrowRight.setEnabled(true);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        mViewPager.addOnPageChangeListener(onPageChangeListener);

        // Any touch on the pager pushes the auto-switch restart time pauseSwitchAuto ms ahead, so
        // SwitchImageAuto does not change a page the user is swiping; returning false leaves the
        // swipe to the pager.
        mViewPager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                restartSwitchImageTime = System.currentTimeMillis() + pauseSwitchAuto;
                return false;
            }
        });
        // Arrow taps pause auto-switching the same way, then step one page; the page listener
        // disables an arrow at either end.
        arrowLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                restartSwitchImageTime = System.currentTimeMillis() + pauseSwitchAuto;
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
            }
        });
        arrowRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                restartSwitchImageTime = System.currentTimeMillis() + pauseSwitchAuto;
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            }
        });

        dataPersistence = new DataFilesPersistence(this);

        // The theme's background image is loaded straight away; an audio_bg_image asset on the
        // stop may replace it later when its download completes.
        if (ThemeManager.getInstance().getAssetUri("theme_player_audio_bg_image") != null) {
            dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_player_audio_bg_image"), new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB sourceDB) {


                    if (sourceDB != null) {
                        Bitmap bmp = com.aldenor.orpheodroidutils.Image.createBitmapFromAssetPaht(StopAudioActivity.this, sourceDB.getFilePath());

                        if (bmp != null)
                            mBackground.setImageBitmap(bmp);
                        else
                            Log.e("DEBUG", "bmp is null");
                    }

                }
            });
        }
        // Default title; the keycode rules below may override it.
        actionBar.setTitle(mStop.getTitle());
        // init mediacontroller

        mMediaController = new MediaController(this);
        // Tapping the screen toggles the media controller, which is anchored to this same layout
        // below.
        mLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.e("DEBUG", "layout on click");
                if (mMediaController != null) {

                    if (!(mMediaController.isShowing()))
                        mMediaController.show(MEDIA_CONTROL_TIMEOUT);
                    else
                        mMediaController.hide();
                }

            }
        });
        mLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.e("DEBUG", "layout on touch");
                return false;
            }
        });

        mMediaController.setAnchorView(mLayout);

        // The play button stays hidden until onPrepared makes it visible, so the user cannot press
        // play before the audio is ready.
        mMediaController.getPlayButton().setVisibility(View.INVISIBLE);
        mMediaController.show(MEDIA_CONTROL_TIMEOUT);

        boolean displayKeycode = false;
        String keycode = null;

        // Theme-wide gallery settings come first, so the same properties on the stop, read in the
        // loop below, override them.
        if (ThemeManager.getInstance().getPropertyString("gallery_display_bubbles") != null)
            displayBubbles = Boolean.parseBoolean(ThemeManager.getInstance().getPropertyString("gallery_display_bubbles"));
        if (ThemeManager.getInstance().getPropertyString("gallery_display_arrows") != null)
            displayArrows = Boolean.parseBoolean(ThemeManager.getInstance().getPropertyString("gallery_display_arrows"));
        // Property names are matched case-insensitively; when a name occurs several times, or
        // several description aliases are present, the last one in the list wins.
        if (mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {
            for (Property property : mStop.getPropertySet().getList()) {
                if (property.getName().equalsIgnoreCase("description")
                        || property.getName().equalsIgnoreCase("poi_description")
                        || property.getName().equalsIgnoreCase("audio_description"))
                    mDescription = property.getProperty();
                if (property.getName().equalsIgnoreCase("audio_synchro_ntp_server"))
                    mSynchroNTPServer = property.getProperty();
                if (property.getName().equalsIgnoreCase("audio_synchro_url_start_video"))
                    mSynchroURLStartVideo = property.getProperty();
                if (property.getName().equalsIgnoreCase("keycode") || property.getName().equalsIgnoreCase("poi_keycode"))
                    keycode = property.getProperty();
                if (property.getName().equalsIgnoreCase("gallery_display_bubbles"))
                    displayBubbles = Boolean.parseBoolean(property.getProperty());
                if (property.getName().equalsIgnoreCase("gallery_display_arrows"))
                    displayArrows = Boolean.parseBoolean(property.getProperty());
                if (property.getName().equalsIgnoreCase("poi_display_keycode"))
                    displayKeycode = Boolean.parseBoolean(property.getProperty());
            }
        }
        // Later titles override earlier ones: with keycode "12" and title "Hall", the keycode-only
        // setting gives "12", but the before-title setting or poi_display_keycode then gives "12 -
        // Hall".
        if (keycode != null && getResources().getBoolean(R.bool.title_use_keycode_instead_of_title))
            actionBar.setTitle(keycode);
        if (keycode != null && getResources().getBoolean(R.bool.title_display_keycode_before_title))
            actionBar.setTitle(keycode + " - " + mStop.getTitle());
        if (keycode != null && displayKeycode)
            actionBar.setTitle(keycode + " - " + mStop.getTitle());
        // Without asset refs nothing is downloaded, so initPlayer never runs and the player stays
        // without audio.
        if (mStop.getAssetRefList() != null) {
            fadeInEffect = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            // The loading bitmap is both the first image shown for every slide and the marker
            // updateViewPager uses to tell undownloaded slides from finished ones.
            defaultBmpImage = BitmapFactory.decodeResource(getResources(),
                    R.drawable.background_loading);
            // Nested scan: each asset ref is matched against every asset of the tour by id, and
            // only refs used as "image" become slides, in the stop's ref order.
            for (AssetRef ref : mStop.getAssetRefList()) {
                for (Asset asset : mTour.getAssetList()) {
                    if (asset.getId().equals(ref.getId()) && ref.getUsage().equals("image")) {
                        mImageBitmaps.put(asset, defaultBmpImage);
                        mNbTimesDownloadedSourceImage.add(0);
                        Image image = new Image();
                        // If several sources have part "image", the last one's uri is kept.
                        if (asset.getSourceList() != null)
                            for (Source source : asset
                                    .getSourceList()) {

                                if (source.getPart().equals("image"))
                                    image.uri = source.getUri();
                            }
                        if (asset.getPropertySet() != null && asset.getPropertySet().getList() != null)
                            for (Property p : asset
                                    .getPropertySet().getList()) {
                                // Matches use contains rather than equals, so any property whose
                                // name includes these fragments, for example a language-suffixed
                                // one, also sets the field.
                                if (p.getName().contains("image_title"))
                                    image.title = p.getProperty();
                                if (p.getName().contains("image_legend"))
                                    image.legend = p.getProperty();
                                if (p.getName().contains("image_copyright"))
                                    image.copyright = p.getProperty();
                                // The property holds seconds: "12" becomes 12000 ms. A timed image
                                // turns on the auto-switch loop; a value that is not a number
                                // stores -1, which the loop skips.
                                if (p.getName().contains("image_timecode")) {
                                    try {
                                        image.timecode = Integer.parseInt(p.getProperty()) * 1000;
                                        switchImageRunning = true;
                                    } catch (Exception e) {
                                        image.timecode = -1;
                                        e.printStackTrace();
                                    }
                                }
                            }
                        mImages.add(image);
                        Log.e("DEBUG", "add image " + image.uri);
                    }
                }
            }

            // The description is wrapped in a minimal page with 10px padding and loaded against
            // the external files directory as base URL, so relative paths in the HTML resolve to
            // downloaded files there.
            if (mDescription != null) {

                String HTML = "<!DOCTYPE html><html><head><style type=\"text/css\"> html, body{ margin:0;padding:10px; } </style> <title>WEBVIEW</title></head><body>";
                HTML += mDescription;
                HTML += "</body>";
                HTML += "</html>";

                Log.e("DEBUG", "HTML " + HTML);
                Log.e("DEBUG", "BASE URL file://" + getExternalFilesDir(null));
                webviewDescription.loadDataWithBaseURL("file://" + getExternalFilesDir(null), HTML, "text/html", "utf-8", null);
                // Transparent background needs software rendering on API 11+
                webviewDescription.setBackgroundColor(Color.TRANSPARENT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    webviewDescription.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
                }
            }

            // The handler receives each downloaded asset; it handles only assets whose parent is
            // this stop and chooses what to do from the ref's usage.
            DownloadManager.getInstance().downloadStopAssets(this, mTour, mStop, dataPersistence, new DownloadAssetHandler() {

                @Override
                public void onStartDownload() {
                    Log.d("SAA-", "DOWNLOAD STARTED");
                }

                @Override
                public void onDownloadedAsset(DownloadAsset dap) {

                    final Asset asset = dap.getAsset();

                    AssetRef assetRef = dap.getAssetRef();
                    if (dap.getParentID().equals(mStop.getId())) {
                        // The audio path is taken from the asset's first source; initPlayer
                        // touches views, so both outcomes are posted to the UI thread.
                        if (assetRef.getUsage().equals("audio_media")) {

                            dataPersistence.getSourceByUri(dap.getAsset().getSourceList().get(0).getUri(), new PersistenceHandler() {
                                @Override
                                public void onSuccessLoadSource(SourceDB source) {
                                    mAudioFilePath = source.getFilePath();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            initPlayer(true);
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(Throwable error) {
                                    // Without the audio file the player is set up with no audio,
                                    // which just hides the progress bar; on the UI thread as well.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            initPlayer(false);
                                        }
                                    });
                                }
                            });
                        }
                        // The decoded bitmap replaces the placeholder for this asset, and the
                        // pager is rebuilt on the UI thread so the new image appears.
                        if (assetRef.getUsage().equals("image")) {
                            if (dap.getAsset().getSourceList() != null && dap.getAsset().getSourceList().get(0) != null) {
                                dataPersistence.getSourceByUri(dap.getAsset().getSourceList().get(0).getUri(), new PersistenceHandler() {
                                    @Override
                                    public void onSuccessLoadSource(SourceDB mediaSource) {

                                        if (mediaSource != null) {
                                            Log.e("DEBUG", "asset.getFilePath() " + mediaSource.getFilePath());

                                            Bitmap bmp = com.aldenor.orpheodroidutils.Image.createBitmapFromAssetPaht(StopAudioActivity.this, mediaSource.getFilePath());
                                            if (bmp != null) {
                                                mImageBitmaps.put(asset, bmp);
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        updateViewPager();
                                                    }
                                                });
                                            } else {
                                                Log.e("DEBUG", "bmp is null");
                                            }
                                        }
                                    }
                                });
                            }

                        }
                        // A stop-level background replaces the theme background set in onCreate.
                        if (assetRef.getUsage().equals("audio_bg_image")) {
                            if (dap.getAsset().getSourceList() != null && dap.getAsset().getSourceList().get(0) != null) {
                                dataPersistence.getSourceByUri(dap.getAsset().getSourceList().get(0).getUri(), new PersistenceHandler() {
                                    @Override
                                    public void onSuccessLoadSource(SourceDB sourceDB) {

                                        if (sourceDB != null) {
                                            Log.e("DEBUG", "asset.getFilePath() " + sourceDB.getFilePath());
                                            final Bitmap bmp = com.aldenor.orpheodroidutils.Image.createBitmapFromAssetPaht(
                                                    StopAudioActivity.this,
                                                    sourceDB.getFilePath());

                                            if (bmp != null)
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mBackground.setImageBitmap(bmp);
                                                    }
                                                });
                                            else
                                                Log.e("DEBUG", "bmp is null");
                                        }
                                    }
                                });
                            }

                        }
                    }
                }

                @Override
                public void onCancelDownload() {
                    Log.d("SAA-", "cancel SAA download");
                }
            });

        }
    }

    /**
     * Rebuilds the pager from the current bitmaps, keeping the page the user was on. Slides are
     * collected in asset-ref order, and a slide counts as downloaded when its bitmap differs in
     * pixels from the placeholder.
     */
    private void updateViewPager() {
        List<Bitmap> bitmaps = new ArrayList<Bitmap>();
        int positionInList = 0;
        int allImageDownloaded = 0;
        // positionInList advances only on a match, so bitmaps and the counter list stay aligned
        // with mImages as long as each image ref matches exactly one map entry.
        for (AssetRef assetRef : mStop.getAssetRefList()) {
            for (Map.Entry<Asset, Bitmap> entry : mImageBitmaps.entrySet()) {
                if (entry.getKey().getId().contentEquals(assetRef.getId())) {
                    bitmaps.add(entry.getValue());
                    // sameAs compares size, configuration and pixels rather than identity, so a
                    // downloaded image that happened to look exactly like the placeholder would
                    // still count as not downloaded.
                    if (!bitmaps.get(positionInList).sameAs(defaultBmpImage)) {
                        mNbTimesDownloadedSourceImage.set(positionInList, mNbTimesDownloadedSourceImage.get(positionInList) + 1);
                        allImageDownloaded++;
                    }
                    positionInList++;
                }
            }
        }

        // Example: with 3 image refs, the first call after 2 downloads raises the counters of
        // those 2 slides by one; once all 3 are in, every counter is set to 3.
        int imageRefSize = 0;
        for (AssetRef assetRef : mStop.getAssetRefList()) {
            if (assetRef.getUsage().equals("image")) {
                imageRefSize++;
            }
        }
        if (allImageDownloaded == imageRefSize) {
            for (int i = 0; i < mNbTimesDownloadedSourceImage.size(); i++) {
                mNbTimesDownloadedSourceImage.set(i, imageRefSize);
            }
        }

        // The current page is read before setAdapter resets the pager, then restored after it, so
        // a download does not jump the slideshow back to the first image.
        int oldPosition = 0;

        if (mViewPager.getAdapter() != null)
            oldPosition = mViewPager.getCurrentItem();

        // Taps on a slide pause auto-switching and toggle the controller, like taps on the layout.
        mViewPager.setAdapter(new ImagePagerAdapter(
                this, bitmaps
                , defaultBmpImage, fadeInEffect, mNbTimesDownloadedSourceImage,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        restartSwitchImageTime = System.currentTimeMillis() + pauseSwitchAuto;
                        if (mMediaController != null) {

                            if (!(mMediaController.isShowing()))
                                mMediaController.show(MEDIA_CONTROL_TIMEOUT);
                            else
                                mMediaController.hide();
                        }
                    }
                }
        ));

        mViewPager.setCurrentItem(oldPosition);
        updateArrowsAndBubblesVisibility();
    }

    /**
     * Bubbles and arrows are shown only when there is more than one slide and the matching setting
     * is on; otherwise they are made invisible, keeping their space in the layout.
     */
    public void updateArrowsAndBubblesVisibility() {


        if (mImages.size() > 1 && displayBubbles) {
            if (displayBubbles) {
                mIndicator.setVisibility(View.VISIBLE);
                mIndicator.setViewPager(mViewPager);
            }
        } else {
            mIndicator.setVisibility(View.INVISIBLE);
        }

        if (mImages.size() > 1 && displayArrows) {
            if (displayArrows) {
                arrowLeft.setVisibility(View.VISIBLE);
                arrowRight.setVisibility(View.VISIBLE);
            }
        } else {
            arrowLeft.setVisibility(View.INVISIBLE);
            arrowRight.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs on the UI thread when the audio download finishes; hasAudio is false when the audio
     * file could not be resolved.
     */
    private void initPlayer(boolean hasAudio) {
        // Posted to the pager so the first slide's caption and arrow states are filled in after
        // the current layout pass.
        mViewPager.post(new Runnable() {
                            @Override
                            public void run() {
                                onPageChangeListener.onPageSelected(0);
                            }
                        }
        );
        Log.e("DEBUG", "mImages.size() " + mImages.size());

        // In synchro mode the controller is disabled and hidden, and playback is left to
        // RequestSynchroTaskThenPlay, which receives the current mMediaPlayer and the controller.
        if (mSynchroNTPServer != null && mSynchroURLStartVideo != null) {
            mMediaController.setEnabled(false);
            mMediaController.hide();
            mMediaController.updateStates();

            task = new RequestSynchroTaskThenPlay(StopAudioActivity.this, dataPersistence, mTour, mSynchroNTPServer, mSynchroURLStartVideo, mMediaPlayer, mMediaController);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // executeOnExecutor exists from API 11. The task polls until the activity is destroyed,
                // so it runs on the thread pool, leaving the serial executor to other tasks.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        } else {
            // initMediaPlayer
            mMediaPlayer = new MediaPlayer();
            // Keeps the screen on during playback, and registers this activity as the controller's
            // MediaPlayerControl.
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaController.setMediaPlayer(this);
            // The description button is wired only when there is audio and a non-empty
            // description.
            if (hasAudio) {
                if (hasDescription()) {
                    mMediaController.setDescriptionListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            // The resource flag chooses between toggling the WebView over the
                            // slideshow, with the button icon switched to show which view a tap
                            // returns to, and opening a separate activity for the stop.
                            if (getResources().getBoolean(R.bool.player_audio_display_description_in_audio)) {
                                if (isWebviewDescriptionDisplayed) {
                                    isWebviewDescriptionDisplayed = false;
                                    webviewDescription.setVisibility(View.INVISIBLE);
                                    mMediaController.setDescriptionResource(R.drawable.mediacontroller_description_selector);
                                } else {
                                    isWebviewDescriptionDisplayed = true;
                                    webviewDescription.setVisibility(View.VISIBLE);
                                    mMediaController.setDescriptionResource(R.drawable.mediacontroller_gallerie_selector);
                                }
                            } else {

                                try {
                                    // The target activity class name comes from a string resource
                                    // and is resolved by reflection; if the class does not exist
                                    // the error is logged and nothing opens.
                                    Class<?> classToOpen = Class.forName(getResources().getString(R.string.intent_stop_html));

                                    Intent intent = new Intent(StopAudioActivity.this, classToOpen);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                    intent.putExtra("tour", mTour.getId());
                                    intent.putExtra("stop", mStop.getId());
                                    startActivity(intent);
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }

                // Set Datasource

                playAudio();
            } else {
                // With no audio the spinner is removed and the play button stays hidden, so the
                // controller offers no playback.
                mMediaController.getProgressBar().setVisibility(View.GONE);
            }


        }
    }

    /**
     * Loads mAudioFilePath into the player, prepares it synchronously and restores any saved
     * position. The listeners then finish setting up the controller and start the slideshow loop.
     */
    private void playAudio() {
        try {
            // The player is given the file's descriptor; an error opening the file is logged and
            // the prepare step is still attempted.
            FileInputStream fis = new FileInputStream(mAudioFilePath);
            mMediaPlayer.setDataSource(fis.getFD());
            fis.close();

        } catch (IOException e) {
            e.printStackTrace();
            Log.e("DEBUG", "Could not open audio file ", e);
        }

        try {
            mMediaPlayer.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // With no saved state mPreviousPosition is -1 and seekTo only resets the auto-switch
        // timer.
        seekTo(mPreviousPosition);

        // When preparation completes, the spinner gives way to the play button, playback starts
        // only if it was playing before, and the controller becomes usable.
        mMediaPlayer.setOnPreparedListener(
                new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        mMediaController.getProgressBar().setVisibility(View.GONE);
                        mMediaController.getPlayButton().setVisibility(View.VISIBLE);
                        if (isPlaying)
                            mp.start();
                        mMediaController.setEnabled(true);
                        mMediaController.show(MEDIA_CONTROL_TIMEOUT);
                        mMediaController.updateStates();

                        // Any earlier loop is cancelled before a new one starts, so a single
                        // SwitchImageAuto runs at a time; the loop is started only when at least
                        // one image has a valid timecode.
                        if (switchImageRunning) {
                            if (switchImageAuto != null) {
                                switchImageAuto.cancel(true);
                            }
                            switchImageAuto = new SwitchImageAuto();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                switchImageAuto.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                switchImageAuto.execute();
                            }
                        }

                        // Catch-up seek for a launch that passed both extras: the elapsed time is
                        // added to the timecode, so timecode 30000 with a timestamp 2000 ms old
                        // seeks to 32000 ms.
                        if (timecode != 0 && timestamp != 0) {
                            final long timestampNow = System.currentTimeMillis();
                            final long delay = timestampNow - timestamp;
                            mp.seekTo((int) (timecode + delay));
                        }
                    }
                }
        );

        // At the end of the track the activity closes only when the resource flag says so;
        // otherwise it stays on the finished track.
        mMediaPlayer.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener() {

                    public void onCompletion(MediaPlayer mp) {
                        if (getResources().getBoolean(R.bool.player_quite_when_media_finished))
                            finish();
                    }
                }
        );
    }

    /**
     * Set in onCreate when any image has a parsed timecode and cleared in onDestroy;
     * SwitchImageAuto loops while it is true.
     */
    private boolean switchImageRunning = false;
    /**
     * Written by the background loop and read on the UI thread in the runnable it posts; -1 means
     * no image timecode has been reached yet.
     */
    private int imageToDisplay = -1;
    private boolean imageIsChanging = false;
    /**
     * Auto-switching is held off until this time; it starts as now so switching can begin at once,
     * and user interaction moves it pauseSwitchAuto ms ahead.
     */
    private long restartSwitchImageTime = System.currentTimeMillis();
    /**
     * Pause in milliseconds after a touch, arrow tap or slide tap before the slideshow follows the
     * audio again.
     */
    private long pauseSwitchAuto = 4000;
    private SwitchImageAuto switchImageAuto;

    /**
     * Shows the slideshow image whose timecode matches the current audio position.
     */
    private class SwitchImageAuto extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // Polls every 333 ms while the flag is set; the position is checked only when the
                // player exists and is playing, so a paused track leaves the slide alone.
                while (switchImageRunning) {
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {

                        try {

                            // Picks the last image in list order whose timecode is at or below the
                            // position: timecodes 0, 10000 and 25000 with the position at 12000 ms
                            // select index 1.
                            if (switchImageRunning
                                    && System.currentTimeMillis() > restartSwitchImageTime) {
                                imageToDisplay = -1;

                                int i = 0;
                                for (Image image : mImages) {
                                    if (image.timecode != -1
                                            && mMediaPlayer.getCurrentPosition() >= image.timecode)
                                        imageToDisplay = i;
                                    i++;
                                }

                                // The page change is posted to the UI thread because ViewPager can
                                // only be changed there; it is skipped when the chosen page is
                                // already shown.
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {
                                            if (imageToDisplay != -1
                                                    && imageToDisplay != mViewPager
                                                    .getCurrentItem() && !imageIsChanging) {
                                                imageIsChanging = true;
                                                if (imageToDisplay != -1
                                                        && imageToDisplay != mViewPager
                                                        .getCurrentItem())
                                                    mViewPager
                                                            .setCurrentItem(imageToDisplay);

                                                imageIsChanging = false;
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            imageIsChanging = false;
                                        }
                                    }
                                });
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // An interrupt from cancel(true) throws out of the sleep, and the outer catch
                    // ends the loop.
                    Thread.sleep(333);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu toggles the controller and consumes the key when a controller exists. Back stops
        // playback and finishes, then still passes the key on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (mMediaController != null) {

                if (!(mMediaController.isShowing()))
                    mMediaController.show(MEDIA_CONTROL_TIMEOUT);
                else
                    mMediaController.hide();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
            }
            finish();

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        try {
            // Stores the position and play state for onCreate to restore; if the player was never
            // created, the exception is caught and nothing is stored.
            mPreviousPosition = mMediaPlayer.getCurrentPosition();
            savedInstanceState.putInt("PreviousPosition", mPreviousPosition);
            savedInstanceState.putBoolean("IsPlaying", mMediaPlayer.isPlaying());
        } catch (Exception e) {
            e.printStackTrace();
        }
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
    public void onDestroy() {
        super.onDestroy();
        // Releases the player, detaches the controller's views and stops both background tasks;
        // the loop flag is cleared before cancel so SwitchImageAuto leaves its loop even without
        // an interrupt.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;

        }
        if (mMediaController != null) {
            mMediaController.removeAllViews();
            mMediaController = null;
        }

        try {
            switchImageRunning = false;
            if (switchImageAuto != null) {
                switchImageAuto.cancel(true);
                switchImageAuto = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // stopProcessing is called before cancel, presumably so the synchro task can end its own
        // work as well as be marked cancelled.
        if (task != null) {
            task.stopProcessing();
            task.cancel(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Playback position in ms and launch time in epoch ms from the intent extras; 0 means absent,
     * and onPrepared seeks only when both are non-zero.
     */
    private int timecode = 0;
    private long timestamp = 0;

    /**
     * Defaults used when neither the theme nor the stop sets the gallery properties: bubbles are
     * shown and arrows are hidden.
     */
    private boolean displayBubbles = true;
    private boolean displayArrows = false;

    ///// MEDIAPLAYERCONTROLLER INTERFACE /////


    @Override
    public int getBufferPercentage() {
        // The audio is a local file, so no buffering progress is reported.
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        // These two getters dereference mMediaPlayer directly, so the controller must not call
        // them before initPlayer creates the player or after onDestroy releases it.
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    @Override
    public boolean isPlaying() {
        // Reports false when no player exists, so the controller can ask before playback is set
        // up.
        return mMediaPlayer != null ? (mMediaPlayer.isPlaying()) : false;
    }

    @Override
    public void pause() {
        if (mMediaPlayer != null && mMediaController != null) {
            mMediaPlayer.pause();
            mMediaController.updateStates();
        }
    }

    @Override
    public void resume() {
        if (mMediaPlayer != null && mMediaController != null) {
            mMediaPlayer.start();
            mMediaController.show();
            mMediaController.updateStates();
        }
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void seekTo(int t) {
        // Every seek, including a user seek from the controller, resets the hold-off to now, so
        // the slideshow may jump to the image for the new position on the next poll.
        restartSwitchImageTime = System.currentTimeMillis();
        if (t != -1) {
            mMediaPlayer.seekTo(t);
        }
    }

    @Override
    public void start() {
        mMediaPlayer.start();
    }

    @Override
    public boolean hasDescription() {
        // The description button is added only when this returns true, which requires a non-empty
        // description property.
        return mDescription != null && mDescription.length() > 0;
    }

    ///// END MEDIAPLAYERCONTROLLER INTERFACE /////

}
