/*
 * Shows a downloaded 360 panorama archive in a WebView for the current tour stop. onCreate sets up
 * the action bar, layout and WebView, then asks DownloadManager to fetch the stop's assets. An
 * asset for this stop with usage "360" is handed to launchPOI on the UI thread. launchPOI resolves
 * the first source URI through persistence, and displayHTML loads 360.html from the unpacked
 * archive folder. The WebView follows the activity's pause, resume and destroy calls.
 */
package com.aldenor.orpheodroidui.stop.m360;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;

public class Stop360Activity extends StopActivity {

    private WebView mWebview;
    private RelativeLayout mLayout;
    private ImageView mBackground;
    private ProgressBar mProgressBar;
    /**
     * Holds the latest matching "360" asset; it is set in the download callback and read by the
     * runnable posted to the UI thread.
     */
    private Asset asset360;
    private OrpheoActionBar actionBar;
    /**
     * Shared by the downloader and launchPOI so that both work on the same stored files.
     */
    private IDataPersistence dataPersistence;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // When both resource flags are true and the window loses focus, broadcasting
        // CLOSE_SYSTEM_DIALOGS closes system dialogs such as the power menu.
        if (this.getResources().getBoolean(R.bool.neo)
                && this.getResources().getBoolean(R.bool.neo_disable_power_button)) {
            if (!hasFocus) {
                Intent closeDialog = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
                this.sendBroadcast(closeDialog);
            }
        }
    }

    /**
     * Empty hooks for StopActivity; the WebView's own pause and resume happen in onPause and
     * onResume.
     */
    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void finishActivity() {
        this.finish();
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar = new OrpheoActionBar(this, this, getSupportActionBar());
        actionBar.setTitle(TranslationManager.getInstance(this.getApplicationContext()).getTranslationForDefaultLocale("app_name_title_bar"));
        actionBar.hideHome();
        setContentView(R.layout.stop_360);

        // Access Views
        this.mLayout = (RelativeLayout)this.findViewById(R.id.stop_360_layout);
        this.mBackground = (ImageView)this.findViewById(R.id.stop_360_background_imageview);
        this.mWebview = (WebView)this.findViewById(R.id.stop_360_webview);
        this.mProgressBar = (ProgressBar)this.findViewById(R.id.stop_360_progressbar);

        // Hides the progress bar when any page finishes loading, including the blank page loaded
        // on destroy.
        this.mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.GONE);
            }
        });

        this.mWebview.getSettings().setJavaScriptEnabled(true);
        this.mWebview.getSettings().setAppCacheEnabled(false);
        this.mWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.mWebview.getSettings().setPluginState(WebSettings.PluginState.ON);
        this.mWebview.getSettings().setBuiltInZoomControls(true);
        this.mWebview.getSettings().setAllowFileAccess(true);
        this.mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // File pages may read sibling files in the unpacked folder, but universal access is off,
        // so they cannot reach other origins.
        this.mWebview.getSettings().setAllowFileAccessFromFileURLs(true);
        this.mWebview.getSettings().setAllowUniversalAccessFromFileURLs(false);
        // Unlike the KRPANO screen, the page's viewport width is honoured and the page is zoomed
        // out to fit the screen width.
        this.mWebview.getSettings().setUseWideViewPort(true);
        this.mWebview.getSettings().setLoadWithOverviewMode(true);
        this.mWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        dataPersistence = new DataFilesPersistence(this);

        actionBar.setTitle(mStop.getTitle());
        // Without asset references or a tour asset list no download starts, and the progress bar
        // remains shown.
        if (this.mStop.getAssetRefList() != null && this.mTour.getAssetList() != null) {
            DownloadManager.getInstance().downloadStopAssets(this, mTour, mStop, dataPersistence, new DownloadAssetHandler() {
                @Override
                public void onStartDownload() {
                    Log.d("360", "Download started");
                }

                @Override
                public void onDownloadedAsset(DownloadAsset downloadAsset) {
                    // Assets from other stops or with other usages are ignored; only usage "360"
                    // for this stop triggers a load.
                    if (downloadAsset.getParentID().equals(mStop.getId())) {

                        if(downloadAsset.getAssetRef().getUsage().equals("360")) {

                            Log.d("360", "360 is ready");
                            asset360 = downloadAsset.getAsset();

                            // The WebView may be used only on the main thread, so the launch is
                            // posted there from the download callback.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    launchPOI(asset360);
                                }
                            });

                        }

                    }
                }
            });
        }
    }

    private void launchPOI(Asset asset) {
        // Uses only the first source; the page loads only after persistence reports success with a
        // SourceDB.
        if (asset.getSourceList() != null && asset.getSourceList().get(0) != null)
        {
            dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler() {

                @Override
                public void onSuccessLoadSource(final SourceDB source) {

                    Log.e("DEBUG", "asset.getFilePath() " + source.getFilePath());
                    displayHTML(source);

                }
            });
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // mWebview is null if the activity pauses before onCreate bound the view.
        if (this.mWebview != null) {
            this.mWebview.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.mWebview != null) {
            this.mWebview.onResume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.mWebview != null) {
            // Unloads the page so its scripts stop after the activity is destroyed, then frees the
            // WebView; later download callbacks no longer load into it.
            this.mWebview.loadUrl("about:blank");
            this.mWebview.destroy();
        }
    }

    /**
     * Turns the stored zip path into the unpacked folder: "/files/assets/pano.zip" becomes
     * "/files/zips/pano/". Every "assets" and ".zip" in the path is replaced, not just the last
     * one.
     */
    private void displayHTML(SourceDB src)
    {
        // The unpacked archive sits in the "zips" folder, named after the zip without extension
        String sourceKRPANOPath = src.getFilePath().replace("assets", "zips").replace(".zip", "")+"/";
        Log.e("DEBUG", "sourceKRPANOPath html " + sourceKRPANOPath+"360.html");
        // Loads the fixed entry page 360.html from that folder as a file URL.
        this.mWebview.loadUrl("file://" + sourceKRPANOPath+"360.html");
    }


}
