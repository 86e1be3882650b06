/*
 * Shows a downloaded KRPANO panorama archive in a full-screen WebView for the current tour stop.
 * onCreate sets up the action bar, layout and WebView, then asks DownloadManager to fetch the
 * stop's assets. When an asset for this stop with usage "krpano" arrives, the work moves to the UI
 * thread. launchKRPANO resolves the asset's first source URI to a stored SourceDB, and displayHTML
 * loads the 360.html page inside the unpacked archive folder. The inherited mStop and mTour fields
 * are read only after super.onCreate.
 */
package com.aldenor.orpheodroidui.stop.krpano;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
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

public class StopKRPANOActivity extends StopActivity {

    private WebView mWebview;
    private RelativeLayout mLayout;
    private ImageView mBackground;
    private ProgressBar mProgressBar;
    /**
     * Written in the download callback and read by the runnable posted to the UI thread; if
     * several "krpano" assets arrive, each one triggers a new load and the last load shown wins.
     */
    private Asset assetKRPANO;
    private OrpheoActionBar actionBar;

    /**
     * A single instance passed to the downloader and reused by launchKRPANO to turn a source URI
     * into a stored file path.
     */
    private IDataPersistence dataPersistence;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only when both resource flags are true, losing window focus broadcasts
        // CLOSE_SYSTEM_DIALOGS, which dismisses system dialogs such as the power menu that took
        // the focus.
        if (this.getResources().getBoolean(R.bool.neo)
                && this.getResources().getBoolean(R.bool.neo_disable_power_button)) {
            if (!hasFocus) {
                Intent closeDialog = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
                this.sendBroadcast(closeDialog);
            }
        }
    }

    /**
     * Overrides StopActivity's pause and resume hooks with no action; the WebView is paused and
     * resumed through onPause and onResume instead.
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
        setContentView(R.layout.stop_krpano);

        // Access Views
        this.mLayout = (RelativeLayout)this.findViewById(R.id.stop_krpano_layout);
        this.mBackground = (ImageView)this.findViewById(R.id.stop_krpano_background_imageview);
        this.mWebview = (WebView)this.findViewById(R.id.stop_krpano_webview);
        // Runs after every finished load, including about:blank in onDestroy, so the progress bar
        // stays hidden after the first page.
        this.mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.GONE);
            }
        });

        this.mWebview.getSettings().setJavaScriptEnabled(true);
        this.mWebview.getSettings().setPluginState(WebSettings.PluginState.ON);
        this.mWebview.getSettings().setAppCacheEnabled(false);
        // With the cache off, each load reads the unpacked files from disk again.
        this.mWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.mWebview.getSettings().setBuiltInZoomControls(true);
        this.mWebview.getSettings().setAllowFileAccess(true);
        this.mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Lets 360.html load its neighbouring files from the archive folder through file URLs,
        // while universal access stays off so file pages cannot read from other origins.
        this.mWebview.getSettings().setAllowFileAccessFromFileURLs(true);
        this.mWebview.getSettings().setAllowUniversalAccessFromFileURLs(false);
        // The page is laid out at the WebView's own width, not at a wide desktop viewport zoomed
        // out to fit.
        this.mWebview.getSettings().setUseWideViewPort(false);
        this.mWebview.getSettings().setLoadWithOverviewMode(false);

        this.mWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        this.mWebview.setBackgroundColor(Color.BLACK);

        this.mProgressBar = (ProgressBar)this.findViewById(R.id.stop_krpano_progressbar);

        dataPersistence = new DataFilesPersistence(this);

        actionBar.setTitle(mStop.getTitle());
        // With no asset references or no tour asset list there is nothing to download, so the
        // progress bar stays visible and no page is loaded.
        if (this.mStop.getAssetRefList() != null && this.mTour.getAssetList() != null) {
            DownloadManager.getInstance().downloadStopAssets(this, mTour, mStop, dataPersistence, new DownloadAssetHandler() {
                @Override
                public void onStartDownload() {
                    Log.d("KRPANO-", "Download Started mStop ID = " + mStop.getId());
                }

                @Override
                public void onDownloadedAsset(DownloadAsset downloadAsset) {
                    // The handler can report assets that belong to other stops, so both the parent
                    // ID and the usage "krpano" must match before the asset is used.
                    if (downloadAsset.getParentID().equals(mStop.getId())) {

                        if(downloadAsset.getAssetRef().getUsage().equals("krpano")) {

                            assetKRPANO = downloadAsset.getAsset();
                            Log.d( "KRPANO-", "KRPANO is ready : id = " + assetKRPANO.getId() );

                            // The callback is not assumed to run on the main thread, and the
                            // WebView must be touched there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    launchKRPANO(assetKRPANO);
                                }
                            });

                        }

                    }
                }
            });
        }
    }

    private void launchKRPANO(Asset asset) {
        // Only the first source of the asset is used; its URI is looked up in persistence, and the
        // HTML is shown once the stored SourceDB comes back.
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
            // Unloads the panorama page so its scripts and media stop when the activity goes away.
            this.mWebview.loadUrl("about:blank");
        }
    }

    /**
     * Builds the folder from the stored zip path: "/files/assets/pano.zip" becomes
     * "/files/zips/pano.zip", then "/files/zips/pano", then gets "/" appended. String.replace
     * changes every occurrence of "assets" and ".zip" anywhere in the path.
     */
    private void displayHTML(SourceDB src)
    {
        // The unpacked archive sits in the "zips" folder, named after the zip without extension
        String sourceKRPANOPath = src.getFilePath().replace("assets", "zips").replace(".zip", "")+"/";
        Log.e("DEBUG", "sourceKRPANOPath html " + sourceKRPANOPath+"360.html");
        this.mWebview.loadUrl("file://" + sourceKRPANOPath+"360.html");
    }
}
