/*
 * Shows one tour stop as an embedded YouTube video over a themed background. onCreate builds the
 * action bar, requests the background image through a persistence callback, scans the stop's
 * properties for a video URL and a keycode, and picks the title from them. Only then does it
 * initialize the player fragment, whose success callback reads the URL field set by that scan.
 * While the neo flags are on, losing window focus broadcasts a request to close system dialogs.
 */
package com.aldenor.orpheodroidui.stop.youtube;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidutils.Image;

public class StopYoutubeActivity extends StopActivity {

    private OrpheoActionBar actionBar;
    private ImageView mBackground;
    private RelativeLayout mLayout;
    private IDataPersistence dataPersistence;

    private YouTubePlayerSupportFragment youtubePlayerFragment;

    private String youtubeURL;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Acts only when both neo resource flags are true and focus has been lost;
        // ACTION_CLOSE_SYSTEM_DIALOGS then asks the system to dismiss the system dialogs that took
        // focus.
        if (getResources().getBoolean(R.bool.neo) && getResources()
                .getBoolean(R.bool.neo_disable_power_button) && !hasFocus) {
            // NEO
            Intent closeDialog = new Intent(
                    Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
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

        actionBar = new OrpheoActionBar(this, this, getSupportActionBar());
        actionBar.setTitle(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("app_name_title_bar"));
        actionBar.hideHome();

        // The layout must be set before the findViewById calls below, which would otherwise find
        // no views.
        setContentView(R.layout.stop_youtube);

        mLayout = (RelativeLayout) findViewById(R.id.stop_youtube_layout);
        mBackground = (ImageView) findViewById(R.id.stop_youtube_background_imageview);
        youtubePlayerFragment = (YouTubePlayerSupportFragment) getSupportFragmentManager()
                .findFragmentById(R.id.youtube_fragment);

        dataPersistence = new DataFilesPersistence(this);

        // The theme lookup gates the load: with no theme_html_bg_image asset the background keeps
        // what the layout gives it. When the callback runs, a null source or a failed decode
        // leaves the background unchanged.
        if (ThemeManager.getInstance().getAssetUri("theme_html_bg_image") != null) {
            dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_html_bg_image"), new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB source) {
                    if(source != null) {
                        Bitmap bmp = Image.createBitmapFromAssetPaht(StopYoutubeActivity.this, source.getFilePath());
                        if(bmp != null)
                            mBackground.setImageBitmap(bmp);
                        else
                            Log.e("DEBUG", "bmp is null");
                    }
                }
            });
        }

        // Replaces the app-name title set above; the keycode options below may replace it again.
        actionBar.setTitle(mStop.getTitle());
        String keycode = null;
        if (mStop.getPropertySet() != null
                && mStop.getPropertySet().getList() != null) {
            // Scans every property, so when a name repeats the last value wins; youtube_url must
            // match exactly, while keycode and poi_keycode match in any letter case.
            for (Property property : mStop.getPropertySet().getList()) {
                if (property.getName().equals("youtube_url")) {
                    youtubeURL = property.getProperty();
                }
                if (property.getName().equalsIgnoreCase("keycode") || property.getName().equalsIgnoreCase("poi_keycode")) {
                    keycode = property.getProperty();
                }
            }
        }

        if (keycode != null && getResources().getBoolean(R.bool.title_use_keycode_instead_of_title)) {
            // Replace the TITLE by Keycode
            actionBar.setTitle(keycode);
        }
        // Both flags can be on: this block then runs after the first and wins, so keycode "12"
        // with title "Hall" shows "12 - Hall".
        if (keycode != null && getResources().getBoolean(R.bool.title_display_keycode_before_title)) {
            // Display keycode before title
            String displayTitle = keycode + " - " + mStop.getTitle();
            actionBar.setTitle(displayTitle);
        }

        // Must come after the property scan, since the success callback reads youtubeURL; a failed
        // initialization is ignored and the fragment shows no video.
        youtubePlayerFragment.initialize("YOUR_YOUTUBE_API_KEY",
                new YouTubePlayer.OnInitializedListener() {
                    @Override
                    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
                        // A stop without a "youtube_url" property loads nothing.
                        if (youtubeURL == null) {
                            return;
                        }
                        // Strip the known YouTube URL prefixes to keep only the video id
                        String vid = youtubeURL.replace("https://youtu.be/", "").replace("https://www.youtube.com/watch?v=", "");
                        youTubePlayer.loadVideo(vid);
                    }

                    @Override
                    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
                    }
                }
        );
	}
}
