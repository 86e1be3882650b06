package com.aldenor.orpheodroidui.stop.quizz;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidutils.Image;

/**
 * Activity used to display Stop (POI) type Quizz answers.<br/>
 * <br/>
 * @see StopActivity
 * <br/><br/>
 * The view of this activity is defined in <i>stop_quizz_answer.xml</i>.
 **/
public class StopQuizzAnswerActivity extends StopActivity {

    /**
     * Used to load persisted asset sources.
     **/
    private IDataPersistence dataPersistence;
    /**
     * Default ActionBar.
     **/
    private OrpheoActionBar actionBar;
    /**
     * MediaPlayer to play Quizz Answer audio assets.
     **/
    private MediaPlayer mp;
    /**
     * Used to save audio playing state (true/false).
     **/
    private boolean isPlaying = true;
    /**
     * Used to save previous audio playing position.
     **/
    private int previousPosition = -1;
    /**
     * The quizz answer explanatory msg.
     **/
    private TextView message;
    /**
     * The quizz answer explanatory text.
     **/
    private TextView text;
    /**
     * Answer image.
     **/
    private ImageView image;
    /**
     * The path of the answer audio file.
     **/
    private String audioFilePath;
    /**
     * True if, for the current POI, data (url/file) is saved.<br/>
     * False otherwise.
     **/
    private boolean srcSaved = true;
    /**
     * Progress bar displayed while downloading assets.
     **/
    private ProgressBar pga;
    /**
     * True if, for the current POI, audio data (url/file) is saved.<br/>
     * False otherwise.
     **/
    private boolean srcAudioSaved = true;
    /**
     * The bitmap representing the answer image.
     **/
    private Bitmap bitmapAnswer = null;
    /**
     * The answer audio asset.
     **/
    private Asset audio = null;

    /**
     * Called to create the view.
     **/
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The inherited mStop and mTour are read from here on, so the parent setup has to run
        // first.
        super.onCreate(savedInstanceState);
        actionBar = new OrpheoActionBar(this, this, getSupportActionBar());
        actionBar.setTitle(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("app_name_title_bar"));
        actionBar.hideHome();
        setContentView(R.layout.stop_quizz_answer);
        message = (TextView) findViewById(R.id.stop_quizz_answer_message);
        text = (TextView) findViewById(R.id.stop_quizz_answer_text);
        image = (ImageView) findViewById(R.id.stop_quizz_answer_image);
        pga = (ProgressBar) findViewById(R.id.pgA);
        // The bar stays visible until displayImage hides it, and displayImage only runs once a
        // quizz_answer_image asset of this stop has downloaded.
        pga.setVisibility(ProgressBar.VISIBLE);

        // The banner colour is applied only when the theme defines it; otherwise the layout
        // background stays.
        if (ThemeManager.getInstance().getProperty("theme_quizz_color_banner_right_answer") != null) {
            message.setBackgroundColor(ThemeManager.getInstance().getProperty("theme_quizz_color_banner_right_answer"));
        }

        dataPersistence = new DataFilesPersistence(this);
        actionBar.setTitle(mStop.getTitle());
        String keycode = null;
        boolean displayKeycode = false;

        if (mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {

            // Every property is scanned. If a name repeats, the last one in the list wins.
            // "keycode" and "poi_keycode" fill the same variable, so whichever comes later is
            // used. Names are matched ignoring case.
            for (Property p : mStop.getPropertySet().getList()) {
                if (p.getName().equalsIgnoreCase("quizz_answer_text")) {
                    text.setText(p.getProperty());
                }
                if (p.getName().equalsIgnoreCase("quizz_answer_message")) {
                    message.setText(p.getProperty());
                }
                if (p.getName().equalsIgnoreCase("keycode") || p.getName().equalsIgnoreCase("poi_keycode")) {
                    keycode = p.getProperty();
                }
                if(p.getName().equalsIgnoreCase("poi_display_keycode")){
                    // parseBoolean gives true only for "true" in any case; any other value,
                    // including null, gives false.
                    displayKeycode = Boolean.parseBoolean(p.getProperty());
                }
            }
        }


        // The title checks run in order and each later match overwrites the earlier title. With
        // keycode "12" and title "Hall", the result is "12" or "12 - Hall".
        if (keycode != null && getResources().getBoolean(R.bool.title_use_keycode_instead_of_title)) {
            actionBar.setTitle(keycode);
        }

        if (keycode != null && getResources().getBoolean(R.bool.title_display_keycode_before_title)) {
            actionBar.setTitle(keycode + " - " + mStop.getTitle());
        }


        // The per-stop poi_display_keycode flag can prefix the keycode even when both resource
        // flags are false.
        if (keycode != null && displayKeycode) {
            actionBar.setTitle(keycode + " - " + mStop.getTitle());
        }

        srcSaved = true;
        srcAudioSaved = true;

        Asset assetAudioAnswer;


        // Every ref is looked up, but only the usage quizz_answer_audio is kept. With several such
        // refs, the last one wins.
        if (mStop.getAssetRefList() != null) {
            for (AssetRef r : mStop.getAssetRefList()) {
                assetAudioAnswer = DownloadManager.getInstance().searchTourAssetById(mTour, r.getId());

                if (r.getUsage().equals("quizz_answer_audio")) {
                    audio = assetAudioAnswer;
                }
            }

            // The image download is started from the audio completion callback, so it only begins
            // after the answer audio asset has arrived. When audio is null it starts at once.
            downloadAssetAudio();
        }
    }

    /**
     * Download audio data (url/file).
     **/
    private void downloadAssetAudio() {
        if (audio != null) {
            DownloadManager.getInstance().downloadAsset(this, mTour, audio, mStop.getId(), dataPersistence, new DownloadAssetHandler() {

                @Override
                public void onStartDownload() {
                    Log.d("SQAA-", "DOWNLOAD Started in quizz ANSWER activity");
                }

                @Override
                public void onDownloadedAsset(DownloadAsset downloadAssetProgress) {
                    Log.d("SQIA-", "Complete audio asset downlaod");
                    // The handler may report other assets. Only the exact answer audio of this
                    // stop, matched on both ids, goes on.
                    if (downloadAssetProgress.getAsset().getId().equals(audio.getId()) && downloadAssetProgress.getParentID().equals(mStop.getId())){
                        // Only the first source of the asset is read. playAudio plays only if this
                        // callback has already set audioFilePath by the time it runs.
                        dataPersistence.getSourceByUri(audio.getSourceList().get(0).getUri(), new PersistenceHandler() {

                            @Override
                            public void onSuccessLoadSource(SourceDB mSource) {
                                // Source file path
                                if (mSource != null) {
                                    audioFilePath = mSource.getFilePath();
                                }
                            }
                        });

                        // Playback and the next download are started on the UI thread, audio
                        // first.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                playAudio();
                                downloadStopQuizzAssets();
                            }
                        });
                    }
                }

            });

        } else {
            Log.d("SQAA-", "Audio is null");
            downloadStopQuizzAssets();
        }
    }

    boolean imageAnswerInitialized = false;

    /**
     * @param ref
     *            - The AssetRef object of an answer image asset.
     * @param asset
     *            - The Asset object of an answer image asset.
     **/
    private void initializeBitmap(AssetRef ref, Asset asset) {
        // Only the first source is used.
        if(asset.getSourceList() != null && asset.getSourceList().get(0) != null){
            dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler() {

                @Override
                public void onSuccessLoadSource(SourceDB mSource) {
                    if (mSource != null) {
                        Log.e("DEBUG", "asset.getFilePath() " + mSource.getFilePath());
                        // bitmapAnswer keeps its earlier value when decoding yields null.
                        Bitmap bmp = Image.createBitmapFromAssetPaht(StopQuizzAnswerActivity.this, mSource.getFilePath());
                        if (bmp != null) {
                            bitmapAnswer = bmp;

                        } else {
                            Log.e("DEBUG", "bmp is null");
                        }
                    }
                }

            });
        }


        // The flag is set whether or not a bitmap was produced.
        imageAnswerInitialized = true;
    }

    /**
     * Unused by the download callbacks: each keeps its ref and asset in final locals, so a later
     * download cannot change what its posted Runnable reads.
     */
    private AssetRef ref = null;
    private Asset asset = null;

    /**
     * Download POI related assets data (file or url) by using DownloadManager.
     **/
    private void downloadStopQuizzAssets() {
        DownloadManager.getInstance().downloadStopAssets(this, mTour, mStop, dataPersistence, new DownloadAssetHandler() {

            @Override
            public void onStartDownload() {
                Log.d("SQAA-", "DOWNLOAD STARTED Quizz ANSWER");
            }

            @Override
            public void onDownloadedAsset(DownloadAsset downloadAssetProgress) {
                final AssetRef ref = downloadAssetProgress.getAssetRef();
                final Asset asset = downloadAssetProgress.getAsset();

                // Only the answer image of this stop is shown; every other downloaded asset is
                // ignored.
                if (downloadAssetProgress.getParentID().equals(mStop.getId()) && ref.getUsage().equals("quizz_answer_image")) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            initializeBitmap(ref, asset);
                            // displayImage reads bitmapAnswer right away. If the source callback
                            // has not yet set it, the image view is hidden.
                            displayImage();

                        }
                    });
                }
            }

            @Override
            public void onCancelDownload() {
                Log.d("SQAA-", "cancel SQAA download");
            }
        });

    }

    /**
     * Play answer audio.
     **/
    private void playAudio() {
        // Without a path, or once the screen is gone, no player is created.
        if (audioFilePath != null && !isDestroyed()) {
            try {
                mp = new MediaPlayer();
                mp.setDataSource(audioFilePath);
                mp.prepare();
                // -1 means no position was recorded, so playback starts at the beginning.
                // isPlaying starts true, so audio starts by default.
                if (previousPosition != -1) {
                    mp.seekTo(previousPosition);
                }
                if (isPlaying) {
                    mp.start();
                }

            } catch (Exception e) {
                // Any failure in setDataSource, prepare or start is only logged. A player created
                // before the failure stays in mp and is released in onDestroy.
                e.printStackTrace();
            }
        }
    }

    /**
     * Display the answer image.
     **/
    private void displayImage() {
        // Hide load asset icon
        pga.setVisibility(ProgressBar.GONE);

        if (bitmapAnswer != null) {
            image.setImageBitmap(bitmapAnswer);
        } else {
            // With no bitmap the view is collapsed rather than left empty.
            image.setVisibility(ImageView.GONE);
        }
    }

    /**
     * StopActivity's method to pause the activity.
     **/
    public void pause() {

    }

    /**
     * StopActivity's method to resume the activity.
     **/
    public void resume() {

    }

    /**
     * StopActivity's method to finish the activity.
     **/
    public void finishActivity() {
        finish();
    }

    /**
     * Called when destroying view.
     **/
    @Override
    public void onDestroy() {
        super.onDestroy();
        // mp is null when no audio path was available.
        if (mp != null) {
            mp.release();
        }

    }

    /**
     * Called to save instance states.
     *
     * @param savedInstanceState
     *            - Current data Bundle.
     **/
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        try {
            // getCurrentPosition and isPlaying throw IllegalStateException for a player in an
            // error state, hence the try. The position is also kept in the field.
            if (mp != null) {
                previousPosition = mp.getCurrentPosition();
                savedInstanceState.putInt("PreviousPosition", previousPosition);
                savedInstanceState.putBoolean("IsPlaying", mp.isPlaying());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
