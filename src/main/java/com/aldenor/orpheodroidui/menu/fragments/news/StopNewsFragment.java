/*
 * Shows a tour stop's HTML content in a WebView over a background image. onCreateView sets up the
 * WebView, then starts a worker thread that picks the background image URI, reads the stop's
 * "html", "poi_bg_color" and "poi_text_color" properties, and posts updateActionBar and
 * loadWebView back to the UI thread. loadWebView wraps the HTML in a minimal page and loads it
 * against the app's external files directory, so relative paths resolve there. While the WebView
 * has history, updateActionBar shows a back button that reloads the start page and sets
 * clearHistory, so BrowserWebViewClient clears the history once that load finishes.
 */
package com.aldenor.orpheodroidui.menu.fragments.news;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActionBar;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.MenuFragment;
import com.aldenor.orpheodroidutils.Image;

public class StopNewsFragment extends MenuFragment implements IMenuActionBar {

    private WebView mWebview;

    private ImageView mBackground;

    private RelativeLayout mLayout;

    /**
     * Set by the action bar back button and reset in BrowserWebViewClient.onPageFinished, so
     * history is cleared only after the reloaded start page has finished loading.
     */
    private boolean clearHistory = false;

    /**
     * These are written by the worker thread and read by loadWebView on the UI thread. If there is
     * no "html" property, content stays null and the page body is empty; textColor keeps "white"
     * when "poi_text_color" is absent.
     */
    String content = null;
    String bgColor = null;
    String textColor = "white";

    /**
     * Keeps the last base URL and page so the back button can reload exactly the same document.
     */
    private String url;
    private String HTML;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The time logged below covers only this synchronous setup, not the work done on the
        // background thread.
        final long time = System.currentTimeMillis();

        Log.e("DEBUG", "onCreateView StopMapFragment");

        View v = inflater.inflate(R.layout.stop_html,
                container, false);

        mLayout = (RelativeLayout) v.findViewById(R.id.stop_html_layout);

        mBackground = (ImageView) v.findViewById(R.id.stop_html_background_imageview);

        mWebview = (WebView) v.findViewById(R.id.stop_html_webview);

        mWebview.setWebViewClient(new BrowserWebViewClient());
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setBuiltInZoomControls(false);
        mWebview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // DOM storage, together with a database path in the app-private "databases" directory,
        // gives page scripts local storage.
        String database = mContext.getApplicationContext().getDir("databases", Context.MODE_PRIVATE).getPath();
        mWebview.getSettings().setDatabasePath(database);
        mWebview.getSettings().setDomStorageEnabled(true);

        // The tour and theme lookups run off the UI thread, and every view change from here is
        // posted through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Background
                Source mSource = TourMLManager.getInstance().getSource(mTour,
                        mStop, "background_image");
                String mBackgroundUrl = null;

                if (mSource != null)
                    mBackgroundUrl = mSource.getUri();

                // The theme image is used only when the stop has no "background_image" source or
                // that source has a null URI.
                if (mBackgroundUrl == null) {
                    mBackgroundUrl = ThemeManager.getInstance().getAssetUri("theme_html_bg_image");
                }

                if (mBackgroundUrl != null) {
                    // The callback decodes the stored file into a bitmap and posts setImageBitmap
                    // to the UI thread; a null source leaves the background unchanged.
                    dataPersistence.getSourceByUri(mBackgroundUrl, new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB source) {
                            if (source != null) {
                                final Bitmap bmp = Image.createBitmapFromAssetPaht(mContext, source.getFilePath());
                                if (bmp != null) {
                                    mParentActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            mBackground.setImageBitmap(bmp);
                                        }
                                    });
                                } else {
                                    Log.e("DEBUG", "bmp is null");
                                }
                            }
                        }
                    });
                }

                mParentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateActionBar();
                    }
                });

                // Each matching name overwrites the field, so if a property name appears more than
                // once, the last one in the list wins.
                if (mStop.getPropertySet() != null
                        && mStop.getPropertySet().getList() != null) {
                    for (Property p : mStop.getPropertySet().getList()) {
                        if (p.getName().equals("html")) {
                            content = p.getProperty();
                        }

                        if (p.getName().equals("poi_bg_color")) {
                            bgColor = p.getProperty();
                        }

                        if (p.getName().equals("poi_text_color")) {
                            textColor = p.getProperty();
                        }
                    }
                }

                // This is posted after the property loop, so loadWebView sees content and bgColor
                // already filled in.
                mParentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        loadWebView();
                    }
                });
            }
        }).start();

        Log.e("DEBUG", "LOAD HTML TIME = " + (System.currentTimeMillis() - time) + " ms");

        return v;
    }

    /**
     * For example, content "<p>Hi</p>" gives "<!DOCTYPE
     * html><html><head><title>WEBVIEW</title></head><body><p>Hi</p></body></html>".
     */
    private void loadWebView() {

        HTML = "<!DOCTYPE html>"
                + "<html>"
                + "<head>"
                + "<title>WEBVIEW</title>"
                + "</head>"
                + "<body>";

        if (content != null) {
            HTML += content;
        }

        HTML += "</body>";

        HTML += "</html>";

        Log.e("DEBUG", "HTML " + HTML);
        Log.e("DEBUG", "BASE URL file://" + mContext.getExternalFilesDir(null));

        // Because of this base URL, a tag such as <img src="a.jpg"> in the content loads a.jpg
        // from the external files directory.
        url = "file://" + mContext.getExternalFilesDir(null);
        mWebview.loadDataWithBaseURL(url, HTML, "text/html", "utf-8", null);

        // bgColor must be a decimal ARGB integer; for example "-16777216" is 0xFF000000, which is
        // opaque black. A missing value or "0" falls back to the theme color html_bg.
        if (bgColor != null && !bgColor.equalsIgnoreCase("0")) {
            mWebview.setBackgroundColor(Integer.parseInt(bgColor));
        } else {
            // mContext: this post may run after the fragment is detached.
            mWebview.setBackgroundColor(mContext.getResources().getColor(R.color.html_bg));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onStop() {
        super.onStop();
        // clear() is empty here; any exception it throws is printed so that onStop still
        // completes.
        try {
            clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void refresh() {

        // Update the ActionBar
        updateActionBar();

        // getResources needs an attached fragment, so the redraw is skipped if the fragment is not
        // attached.
        if (isAdded()) {
            // REDRAW
            if (getResources().getBoolean(
                    R.bool.menu_force_fragments_redraw_layout)) {
                if (mLayout != null) {
                    // A delay of 0 defers requestLayout until after the current UI message has
                    // finished.
                    mLayout.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mLayout.requestLayout();

                        }
                    }, 0);
                }
            }
        }
    }

    @Override
    public void clear() {

    }

    private class BrowserWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The flag is reset first so that only the load started by the back button clears
            // history.
            if (clearHistory) {
                clearHistory = false;
                view.clearHistory();
            }
            // This runs after every load, so the back button appears once a followed link adds a
            // history entry.
            updateActionBar();
        }
    }

    @Override
    public void updateActionBar() {

        // Only the fragment that MenuActivity reports as current changes the shared action bar.
        if (mParentActivity != null
                && ((MenuActivity) mParentActivity).isCurrentFragment(this)) {

            OrpheoActionBar mActionBar = ((MenuActivity) mParentActivity)
                    .getOrpheoActionBar();
            // set title
            TextView mTitle = mActionBar.getTitleTextView();
            if (mStop != null && mStop.getTitle() != null) {

                // For example, keycode "12" with title "Hall" gives "12 - Hall".
                if (displayKeycodeBeforeTitle && keycode != null)
                    mTitle.setText(keycode + " - " + mStop.getTitle());
                else
                    mTitle.setText(mStop.getTitle());
            }

            if (mWebview.canGoBack()) {
                mActionBar.displayBack();
                // Back does not step one page back: it reloads the start page, and the history
                // clear in onPageFinished then makes canGoBack false, so the back button is
                // hidden.
                mActionBar.setOnClickBackListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        clearHistory = true;
                        mWebview.loadDataWithBaseURL(url, HTML, "text/html",
                                "utf-8", null);
                    }
                });
            } else {
                mActionBar.hideBack();
            }
        }
    }
}
