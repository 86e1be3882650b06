/*
 * Plays a tour stop's video full-width on a SurfaceView, with a MediaController overlay and timed
 * subtitles drawn over it. onCreate reads the resume point and saved state, builds the title from
 * the stop's properties, then initPlayer registers the activity as the surface callback. When the
 * surface is created, surfaceCreated downloads the stop's assets and, for the video asset,
 * resolves a local file path and posts launchThePlayer to the UI thread. launchThePlayer sets a
 * local file or a YouTube stream as the data source and calls playVideo, which prepares the
 * player, sizes the surface and, once prepared, starts playback and the subtitle parsing task. A
 * Runnable on subtitleDisplayHandler then polls the player every 100 ms; onPause and onResume stop
 * and restart that loop, and the player is shared by all the control methods.
 */
package com.aldenor.orpheodroidui.stop.player;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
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
import com.aldenor.orpheodroidui.stop.html.StopHTMLActivity;
import com.aldenor.orpheodroidutils.Image;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import subtitleFile.Caption;
import subtitleFile.FormatSRT;
import subtitleFile.TimedTextObject;

/**
 * Acts both as the MediaPlayerControl that the controller drives and as the SurfaceHolder
 * callback, so the player is only built once a surface exists to display on.
 */
@SuppressWarnings("WeakerAccess")
public class StopVideoActivity extends StopActivity implements MediaController.MediaPlayerControl, SurfaceHolder.Callback {

    /**
     * Created by launchThePlayer, replaced on each later call, and released and nulled in
     * onDestroy; getCurrentPosition, getDuration, start and seekTo use it without a null check, so
     * they rely on launchThePlayer having run.
     */
    private MediaPlayer mMediaPlayer;
    private MediaController mMediaController;
    /**
     * Found inside the controller's own views; made visible while surfaceCreated downloads assets
     * and hidden again once a data source is set.
     */
    private ProgressBar mProgressBar;
    private RelativeLayout mLayout;

    // Number millisecond before auto-hide the controller
    private int MEDIA_CONTROL_TIMEOUT = 4000;
    /**
     * Local file of the downloaded video source, set by the persistence callback in
     * surfaceCreated; while it is null, launchThePlayer falls back to mYoutubeURL.
     */
    private String mVideoFilePath;


    // Save instance state
    private int mPreviousPosition = -1;
    /**
     * Restored from the saved state; onPrepared starts playback only when it is true, so it
     * defaults to true and a first launch plays at once.
     */
    private boolean isPlaying = true;

    // Description
    private String mDescription = null;
    private ImageView mBackground;

    /**
     * Resume point in milliseconds from the intent, paired with timestamp as a wall-clock time in
     * milliseconds; onPrepared seeks only when both are nonzero, e.g. timecode 30000 sent 5000 ms
     * earlier gives a seek to 35000.
     */
    private int timecode = 0;
    private long timestamp = 0;

    private TextView subTitles;

    /**
     * Besides posting the subtitle loop, its null value marks the paused state: onPause nulls it
     * and onResume only rebuilds it, and restarts the loop, when it is null.
     */
    private Handler subtitleDisplayHandler = new Handler();
    /**
     * Kept so that onPause can cancel a parse still in progress.
     */
    private SubtitleProcessingTask subsFetchTask;
    private String mYoutubeURL;

    /**
     * When both neo flags are set, losing focus broadcasts ACTION_CLOSE_SYSTEM_DIALOGS, so a
     * system dialog that took focus, such as the power menu, is dismissed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if(getResources().getBoolean(R.bool.neo)) {
            if (getResources().getBoolean(R.bool.neo_disable_power_button)) {

                if (!hasFocus) {
                    Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    sendBroadcast(closeDialog);
                }
            }
        }
    }

    private OrpheoActionBar actionBar;
    /**
     * Resolves asset URIs to downloaded SourceDB files, both for the themed background and for the
     * video source.
     */
    private IDataPersistence dataPersistence;

    /**
     * mStop and mTour are inherited from StopActivity; the title and description are derived from
     * mStop before initPlayer, because initPlayer only wires the description button when
     * hasDescription is already true.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init Action Bar
        actionBar = new OrpheoActionBar(this, this,getSupportActionBar());
        actionBar.hideHome();

        setContentView(R.layout.stop_video);

        Intent intent = getIntent();
        if(intent.getExtras().containsKey("timecode")) {
            timecode = intent.getExtras().getInt("timecode");
        }

        if(intent.getExtras().containsKey("timestamp")) {
            timestamp = intent.getExtras().getLong("timestamp");
        }

        // Both values are only present after a configuration change or process restore; otherwise
        // the defaults -1 (no seek) and true (autoplay) remain.
        if (savedInstanceState != null) {
            Log.e("DEBUG","instance restaured");
            if (savedInstanceState.containsKey("PreviousPosition")) {
                mPreviousPosition = savedInstanceState.getInt("PreviousPosition");
            }
            if (savedInstanceState.containsKey("IsPlaying")) {
                isPlaying = savedInstanceState.getBoolean("IsPlaying");
            }
        }

        mLayout = (RelativeLayout) findViewById(R.id.stop_video_root_layout);

        mBackground = (ImageView) findViewById(R.id.stop_video_background_imageview);

        subTitles = (TextView) findViewById(R.id.stop_video_subtitles);

        dataPersistence = new DataFilesPersistence(this);

        // With no themed background asset, the image declared in the layout stays.
        String imageUri = ThemeManager.getInstance().getAssetUri("theme_player_video_bg_image");
        if(imageUri != null)
        {
            dataPersistence.getSourceByUri(imageUri, new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB source) {
                    if(source != null)
                    {
                        Bitmap bmp = Image.createBitmapFromAssetPaht(StopVideoActivity.this,source.getFilePath());
                        if(bmp != null)
                        {
                            mBackground.setImageBitmap(bmp);
                        }else{
                            Log.e("DEBUG","bmp is null");
                        }
                    }
                }
            });

        }

        // Init Title
        actionBar.setTitle(mStop.getTitle());

        video = null;

        String keycode = null;
        boolean displayKeycode = false;
        if(mStop.getPropertySet() != null) {
            if (mStop.getPropertySet().getList() != null) {
                // Names match case-insensitively, and a later matching property overrides an
                // earlier one: with both description and video_description, the one listed last
                // wins.
                for (Property property : mStop.getPropertySet().getList()) {
                    if (property.getName().equalsIgnoreCase("description") || property.getName().equalsIgnoreCase("poi_description") || property.getName().equalsIgnoreCase("video_description")) {
                        mDescription = property.getProperty();
                    }

                    if (property.getName().equalsIgnoreCase("youtube_url")) {
                        mYoutubeURL = property.getProperty();
                    }

                    if (property.getName().equalsIgnoreCase("keycode") || property.getName().equalsIgnoreCase("poi_keycode")) {
                        keycode = property.getProperty();
                    }
                    if (property.getName().equalsIgnoreCase("poi_display_keycode")) {
                        // Boolean.parseBoolean gives true only for "true" in any case; any other
                        // value or null leaves the keycode hidden.
                        displayKeycode = Boolean.parseBoolean(property.getProperty());
                    }
                }
            }
        }

        // The three title rules run in order and the last one that applies wins: with keycode "12"
        // and title "Harp", use_keycode sets "12", but if display_keycode_before_title is also set
        // the title ends as "12 - Harp".
        if(keycode != null && getResources().getBoolean(R.bool.title_use_keycode_instead_of_title)) {
            actionBar.setTitle(keycode);
        }

        if(keycode != null && getResources().getBoolean(R.bool.title_display_keycode_before_title)) {
            actionBar.setTitle(keycode + " - " + mStop.getTitle());
        }

        if(keycode != null && displayKeycode) {
            actionBar.setTitle(keycode + " - " + mStop.getTitle());
        }


        initPlayer();

    }



    /**
     * Builds the controller and the tap-to-toggle handling on the root layout, then registers this
     * activity as the surface callback; playback itself only begins from surfaceCreated.
     */
    private void initPlayer()
    {
        mMediaController = new MediaController(this);
        mLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mMediaController != null) {
                    if (!mMediaController.isShowing()) {
                        mMediaController.show(MEDIA_CONTROL_TIMEOUT);
                    } else {
                        mMediaController.hide();
                    }
                }
            }
        });
        mMediaController.setAnchorView(mLayout);

        if (hasDescription())
            mMediaController.setDescriptionListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The HTML stop screen is opened with the tour and stop ids, so it can look
                    // the same stop up and show its description.
                    Intent intent = new Intent(StopVideoActivity.this, StopHTMLActivity.class);
                    intent.putExtra("tour", mTour.getId());
                    intent.putExtra("stop", mStop.getId());
                    startActivity(intent);

                }
            });
        mProgressBar = (ProgressBar) mMediaController.findViewById(R.id.mediacontroller_progressbar);
        mSurfaceView = (SurfaceView) findViewById(R.id.stop_video_surface);
        showMediaController();

        holder = mSurfaceView.getHolder();
        holder.addCallback(this);
        // Before Honeycomb, a SurfaceView must be of the push-buffers type for MediaPlayer to
        // render into it; later versions set this automatically.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    private SurfaceHolder holder;
    private SurfaceView mSurfaceView;

    /**
     * Start the player and prepare to play
     */
    public void launchThePlayer() {
        // The player of an earlier surface or video asset is released before it is replaced.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setScreenOnWhilePlaying(true);
        // The controller is given this activity, not the MediaPlayer, so its play, pause and seek
        // calls go through the null-checked wrappers below.
        mMediaController.setMediaPlayer(this);
        mProgressBar.setVisibility(View.GONE);
        mMediaPlayer.setDisplay(mSurfaceView.getHolder());
        if (mVideoFilePath != null) {
            try {
                // Only the file's descriptor is handed over, and the stream is closed once
                // setDataSource returns; any failure here is printed and the player is left
                // without a source.
                FileInputStream fis = new FileInputStream(mVideoFilePath);
                mMediaPlayer.setDataSource(fis.getFD());
                fis.close();
                mProgressBar.setVisibility(View.GONE);

                playVideo();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            if(mYoutubeURL != null)
            {
                String videoId = mYoutubeURL.replace("https://youtu.be/","");
                videoId = videoId.replace("https://www.youtube.com/watch?v=","");

                YouTubeExtractor extractor = new YouTubeExtractor(videoId);
                extractor.startExtracting(new YouTubeExtractor.YouTubeExtractorListener() {
                    @Override
                    public void onSuccess(YouTubeExtractor.YouTubeExtractorResult youTubeExtractorResult) {
                        Log.d("SVA", "SUCESS ");
                        try {

                            String urlStream = youTubeExtractorResult.getVideoUri().toString();
                            mMediaPlayer.setDataSource(urlStream);
                            mProgressBar.setVisibility(View.GONE);
                            playVideo();

                        } catch (Exception e) {
                            e.printStackTrace();
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(Error error) {
                        Log.d("SVA", "ERROR IN SURFACE CREATED ");

                    }
                });
            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Menu toggles the controller and consumes the key only while a controller exists; Back stops
     * the player and finishes, but like all other keys it still goes on to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On key press menu button (hardware)
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (mMediaController != null) {
                if (!mMediaController.isShowing()) {
                    mMediaController.show(MEDIA_CONTROL_TIMEOUT);
                } else {
                    mMediaController.hide();
                }
                return result;
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
            }
            finish();
        }
        result = super.onKeyDown(keyCode, event);
        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        try {
            // Reading the position is wrapped in a try because the player may be null or not yet
            // prepared; on failure the last stored position is saved instead.
            mPreviousPosition = mMediaPlayer.getCurrentPosition();
        }catch (Exception e){
            e.printStackTrace();
        }

        savedInstanceState.putInt("PreviousPosition", mPreviousPosition);
        savedInstanceState.putBoolean("IsPlaying", isPlaying());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The player is released here rather than in onPause, so a paused activity can resume on the
     * same player.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mMediaController != null) {
            // The controller's child views are removed and the reference dropped, so the
            // window-attached overlay no longer holds the activity's views.
            mMediaController.removeAllViews();
            mMediaController = null;
        }
    }

    private void showMediaController() {
        if (mMediaController != null) {
            mMediaController.show();
        }
    }

    private void hideMediaController() {
        if (mMediaController != null) {
            mMediaController.hide();
        }
    }

    @Override
    protected void onPause() {
        // The video stops playing in the background; the player is released at destroy, or when
        // the surface comes back, replaced by one that starts at the position saved on leaving.
        if (isPlaying()) {
            pause();
        }
        if(subtitleDisplayHandler != null)
        {
            // The handler is nulled, so this cleanup runs once per pause; onResume makes a new one.
            // The subtitle loop and any pending fetch are stopped so they don't fire after pause.
            subtitleDisplayHandler.removeCallbacks(subtitleProcessesor);
            subtitleDisplayHandler = null;
            if(subsFetchTask != null)
            {
                subsFetchTask.cancel(true);
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause stopped the subtitle loop and dropped its handler: a new one takes it up again.
        if (subtitleDisplayHandler == null) {
            subtitleDisplayHandler = new Handler();
            if (srt != null) {
                subtitleDisplayHandler.post(subtitleProcessesor);
            }
        }
    }

    @Override
    public int getBufferPercentage() {
        return 0; // return percentage of video buffered. At the moment always
        // return 0 which means no videio buffered
    }

    @Override
    public int getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    @Override
    public boolean isPlaying() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.isPlaying();
        } else {
            return false;
        }
    }

    @Override
    public void pause() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    @Override
    public void resume() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    @Override
    public void finishActivity() {
        finish();
    }

    /**
     * -1 is the "no saved position" value of mPreviousPosition, which lets playVideo call this
     * unconditionally on a first launch.
     */
    @Override
    public void seekTo(int position) {
        if (position != -1) {
            mMediaPlayer.seekTo(position);
        }
    }

    @Override
    public void start() {
        mMediaPlayer.start();

    }

    @Override
    public boolean hasDescription() {
        // An empty string counts as no description, so no description button listener is attached
        // for it.
        return mDescription != null && mDescription.length() > 0;
    }

    private Asset video = null;

    /**
     * Runs each time the surface is created, including on return to the activity, so the assets
     * are requested again and launchThePlayer replaces the player, which then seeks to
     * mPreviousPosition.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.d("SVA-","Surface created");
        if(mStop.getAssetRefList() != null) {
            mProgressBar.setVisibility(View.VISIBLE);
            DownloadManager.getInstance().downloadStopAssets(StopVideoActivity.this, mTour, mStop, dataPersistence, new DownloadAssetHandler() {
                @Override
                public void onStartDownload() {
                    Log.d("SVA-", "DOWNLOAD STARTED");
                }
                @Override
                public void onDownloadedAsset(DownloadAsset downloadAsset) {

                    AssetRef ref = downloadAsset.getAssetRef();

                    // Only assets that belong to this stop and are used as "video_media" start
                    // playback; the first source of that asset is the one resolved to a file.
                    if (downloadAsset.getParentID().equals(mStop.getId())) {
                        if(ref.getUsage().equals("video_media"))
                        {
                            video = downloadAsset.getAsset();
                            if(video != null && video.getSourceList() != null ) {
                                Source source = video.getSourceList().get(0);
                                dataPersistence.getSourceByUri(source.getUri(), new PersistenceHandler() {
                                    @Override
                                    public void onSuccessLoadSource(SourceDB source) {
                                        mVideoFilePath = source.getFilePath();

                                    }

                                    @Override
                                    public void onFailure(Throwable error) {


                                        Log.e("SVA-", "Error message: " + error.getMessage());
                                        Log.e("SVA-", "Error cause : " + error.getCause());

                                    }

                                });
                            }
                            // launchThePlayer is posted with runOnUiThread, so the player and the
                            // views are touched on the UI thread whichever thread the download
                            // handler runs on.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    launchThePlayer();
                                }
                            });
                        }
                    }
                }
            });
        }
    }
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Log.d("SVA-","Surface CHANGED");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.d("SVA-","Surface DESTROYED");
    }


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private int findTrackIndexFor(int mediaTrackType, MediaPlayer.TrackInfo[] trackInfo) {
        int index = -1;
        for (int i = 0; i < trackInfo.length; i++) {
            if (trackInfo[i].getTrackType() == mediaTrackType) {
                return i;
            }
        }
        return index;
    }

    /**
     * Prepares synchronously, shows the controller, seeks to any saved position and resizes the
     * surface, then installs the prepared and completion listeners; prepare errors are only
     * printed, and the method carries on.
     */
    private void playVideo() {

        try {
            mMediaPlayer.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        showMediaController();
        seekTo(mPreviousPosition);

        // adjust the layout params with the new video size
        int videoWidth = mMediaPlayer.getVideoWidth();
        int videoHeight = mMediaPlayer.getVideoHeight();


        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();// find
        // the
        // default
        // width
        // of
        // the
        // screen
        ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
        lp.width = screenWidth;
        // The height keeps the video's aspect ratio at full screen width: a 1280x720 video on a
        // 1080-pixel-wide screen gives 1080 * 0.5625 = 607.5, truncated to 607; a video with no
        // size reports 0x0, and the float division gives NaN, which the cast turns into 0.
        lp.height = (int) (((float) videoHeight / (float) videoWidth) * (float) screenWidth);
        mSurfaceView.setLayoutParams(lp);

        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mProgressBar.setVisibility(View.GONE);
                if (isPlaying) {
                    mediaPlayer.start();
                }
                subsFetchTask = new SubtitleProcessingTask();
                subsFetchTask.execute();
                mMediaController.setEnabled(true);
                mMediaController.show(MEDIA_CONTROL_TIMEOUT);
                if(mMediaController != null)
                    mMediaController.updateStates();



                if(timecode != 0 && timestamp != 0)
                {
                    // Resume at the given timecode, shifted by the time elapsed since the timestamp
                    long timeSinceTimestamp = System.currentTimeMillis() - timestamp;
                    mediaPlayer.seekTo((int)(timecode + timeSinceTimestamp));
                }

            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                // Finishing at the end of playback depends on the player_quite_when_media_finished
                // resource flag; otherwise the last frame stays on screen.
                if(getResources().getBoolean(R.bool.player_quite_when_media_finished)) {
                    finish();
                }
            }

        });

    }

    /**
     * Parses the captions off the UI thread into srt, then starts the display loop on the UI
     * thread; onPause cancels it, in which case onPostExecute does not run.
     */
    public class SubtitleProcessingTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {
            subTitles.setText("Loading subTitles..");
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                // Captions come from the bundled raw resource, not from the stop's assets, so each
                // stop shows the same subtitle file.
                InputStream stream = getResources().openRawResource(R.raw.sample);

                FormatSRT formatSRT = new FormatSRT();
                srt = formatSRT.parseFile("sample.srt", stream);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("DEBUG","error in downloadinf subs");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // srt stays null when parsing fails, and the loop is then never posted, here or in
            // onResume.
            if(srt != null) {
                subTitles.setText("");
                Toast.makeText(getApplicationContext(),"subTitles loaded!!",Toast.LENGTH_SHORT).show();
                subtitleDisplayHandler.post(subtitleProcessesor);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Every 100 ms, while the player is playing, the captions are scanned in the iteration order
     * of srt.captions: a caption that has already ended hides the text, and the first one that
     * contains the position is shown and ends the scan. With captions at 0-2000 and 3000-5000,
     * position 2500 leaves the text hidden and 4000 shows the second one. The loop posts itself
     * again even while paused, so captions come back as soon as playback resumes.
     */
    private Runnable subtitleProcessesor = new Runnable() {
        @Override
        public void run() {

            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                int currentPos = mMediaPlayer.getCurrentPosition();
                Collection<Caption> subtitles = srt.captions.values();
                for (Caption caption : subtitles) {
                    if (currentPos >= caption.start.getMseconds() && currentPos <= caption.end.getMseconds()) {
                        onTimedText(caption);
                        break;
                    } else if (currentPos > caption.end.getMseconds()) {
                        onTimedText(null);
                    }
                }

            }
            subtitleDisplayHandler.postDelayed(this, 100);
        }
    };

    private TimedTextObject srt;

    public void onTimedText(Caption text) {
        // A null caption hides the view with INVISIBLE, which keeps its layout space; otherwise
        // the caption text is rendered as HTML, so markup in the subtitle file shows as styling.
        if (text == null) {
            subTitles.setVisibility(View.INVISIBLE);
            return;
        }else{
            subTitles.setText(Html.fromHtml(text.content));
            subTitles.setVisibility(View.VISIBLE);
        }
    }

}
