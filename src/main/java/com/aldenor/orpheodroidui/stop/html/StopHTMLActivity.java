/*
 * Shows one tour stop as a web page, built in onCreate and drawn by loadWebView. onCreate reads
 * the optional "url", "title" and "html" extras, loads the theme background image into the view
 * behind the WebView, and scans the stop's properties for content, colours, keycode and another
 * url. It then sets the action-bar title and calls loadWebView. loadWebView loads a url first, raw
 * html second, or otherwise a small page wrapped around the stop content, and then picks a
 * background colour. The fields written in onCreate are the state loadWebView reads, so they must
 * be filled before it runs.
 */
package com.aldenor.orpheodroidui.stop.html;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidutils.Image;

/**
 * Activity to visualize an url whithin webview
 */
public class StopHTMLActivity extends StopActivity
{
    private OrpheoActionBar actionBar;

    private ImageView mBackground;
    private RelativeLayout mLayout;

    private WebView mWebview;

    private IDataPersistence dataPersistence;

    /**
     * Page address to load; it comes from the "url" intent extra, and a stop property named "url"
     * read later in onCreate replaces it.
     */
    String url;

    String title;

    String stopId;

    String tourId;

    /**
     * Raw markup from the "html" extra; loadWebView uses it only when url is null.
     */
    String html;

    /**
     * On a device where both neo resource flags are true, losing window focus broadcasts
     * CLOSE_SYSTEM_DIALOGS, which dismisses a system dialog that took focus and returns the user
     * to this screen.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        if (this.getResources().getBoolean(R.bool.neo) && this.getResources().getBoolean(R.bool.neo_disable_power_button))
        {
            if (!hasFocus)
            {
                Intent closeDialog = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
                sendBroadcast(closeDialog);
            }
        }
    }

    @Override
    public void pause()
    {

    }

    @Override
    public void resume()
    {

    }

    /**
     * The stop screen closes itself directly.
     */
    @Override
    public void finishActivity()
    {
        finish();
    }

    /** The HTML content */
    String content = null;

    /** The background color */
    String bgColor = null;

    /** The text color */
    String textColor = "white";

    /** The keycode */
    String keycode = null;

    private boolean srcSaved = true;

    private Asset assetBackrground = null;


    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        actionBar = new OrpheoActionBar(this, this, getSupportActionBar());

        actionBar.setTitle(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("app_name_title_bar"));

        actionBar.hideHome();
        // Back first steps through the WebView's own page history, so links followed inside the
        // stop can be undone; the activity finishes only when there is no earlier page.
        actionBar.setOnClickBackListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mWebview != null && mWebview.canGoBack())
                {
                    mWebview.goBack();
                } else
                {
                    finish();
                }
            }
        });
        setContentView(R.layout.stop_html);

        // Each extra is optional, so any field whose extra is absent stays null, and a null intent
        // leaves all three null.
        Intent intent = getIntent();

        if (intent != null)
        {
            if (intent.hasExtra("url"))
            {
                url = intent.getExtras().getString("url");
            }

            if (intent.hasExtra("title"))
            {
                title = intent.getExtras().getString("title");
            }

            if(intent.hasExtra("html")) {
                html = intent.getExtras().getString("html");
            }
        }


        mLayout = (RelativeLayout) findViewById(R.id.stop_html_layout);
        mBackground = (ImageView) findViewById(R.id.stop_html_background_imageview);
        mWebview = (WebView) findViewById(R.id.stop_html_webview);

        // Webview
        mWebview.setWebViewClient(new WebViewClient());
        // JavaScript is on because the loaded url or stop HTML may need scripts; zoom controls
        // stay off so the page keeps a fixed scale.
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setBuiltInZoomControls(false);
        mWebview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // The theme background image is fetched only when the theme names one; a null source or
        // undecodable bitmap leaves the image view as the layout defines it.
        dataPersistence = new DataFilesPersistence(this);
        // Load the background
        if (ThemeManager.getInstance().getAssetUri("theme_html_bg_image") != null)
        {

            dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_html_bg_image"),
                    new PersistenceHandler()
                    {
                        @Override
                        public void onSuccessLoadSource(SourceDB source)
                        {
                            if(source != null) {
                                Bitmap bmp = Image.createBitmapFromAssetPaht(StopHTMLActivity.this, source.getFilePath());
                                if (bmp != null) {
                                    mBackground.setImageBitmap(bmp);
                                } else
                                    Log.e("DEBUG", "bmp is null");
                            }
                        }
                    }
            );
        }

        // Set the stop title
        if (mStop != null)
        {
            actionBar.setTitle(mStop.getTitle());
        }

        boolean displayKeycode = false;

        // Properties are checked by name, ignoring case, and a later match overwrites an earlier
        // one. For example, "description" followed by "html" leaves content holding the "html"
        // value.
        if (mStop != null && mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null)
        {
            // Retrieve the HTML content
            for (Property curProperty : mStop.getPropertySet().getList())
            {
                //On common descriptions fields
                if (curProperty.getName().equalsIgnoreCase("html") ||
                    curProperty.getName().equalsIgnoreCase("description") ||
                    curProperty.getName().equalsIgnoreCase("poi_description") ||
                    curProperty.getName().equalsIgnoreCase("audio_description") ||
                    curProperty.getName().equalsIgnoreCase("video_description") ||
                    curProperty.getName().equalsIgnoreCase("html_description"))
                {
                    content = curProperty.getProperty();
                }

                // Retrieve the background color
                if (curProperty.getName().equalsIgnoreCase("poi_bg_color"))
                {
                    bgColor = curProperty.getProperty();
                }

                // Retrieve the text color
                if (curProperty.getName().equalsIgnoreCase("poi_text_color"))
                {
                    textColor = curProperty.getProperty();
                }

                // Keycode
                if (curProperty.getName().equalsIgnoreCase("keycode") || curProperty.getName().equalsIgnoreCase("poi_keycode"))
                {
                    keycode = curProperty.getProperty();
                }

                // Retrieve the URL (special field)
                if (curProperty.getName().equalsIgnoreCase("url"))
                {
                    url = curProperty.getProperty();
                }

                if (curProperty.getName().equalsIgnoreCase("poi_display_keycode"))
                {
                    // Boolean.parseBoolean yields true only for "true" in any case; any other
                    // text, including empty, leaves the keycode hidden.
                    displayKeycode = Boolean.parseBoolean(curProperty.getProperty());
                }
            }
        }

        // The title is set several times in a row and the last call wins: app name, then stop
        // title, then keycode, then "keycode - title", and finally the intent's "title" extra.
        if (keycode != null && getResources().getBoolean(R.bool.title_use_keycode_instead_of_title))
        {
            actionBar.setTitle(keycode);
        }

        // With keycode "12", stop title "Fountain" and the resource flag on, the title becomes "12
        // - Fountain". Otherwise the same format is used only when the stop's poi_display_keycode
        // property is true.
        if (keycode != null && getResources().getBoolean(R.bool.title_display_keycode_before_title) && mStop != null)
        {
            actionBar.setTitle(keycode + " - " + mStop.getTitle());
        } else if (keycode != null && displayKeycode)
        {
            if (mStop != null)
                actionBar.setTitle(new String(keycode + " - " + mStop.getTitle()));
        }

        loadWebView();

        if(url != null || html != null)
            loadWebView();

        // A title passed by the caller overrides every title chosen from the stop.
        if(title != null)
            actionBar.setTitle(title);

        loadWebView();
    }

    /**
     * Builds a minimal HTML document around content, using "" when content is null, so there is
     * always a page to show. The url, html and generated-page branches are exclusive, in that
     * priority order. Each call reloads the WebView from the current fields.
     */
    private void loadWebView() {
        String HTML = "<!DOCTYPE html><html><head><title>WEBVIEW</title></head><body>";
        HTML += content != null ? content : "";
        HTML += "</body>";
        HTML += "</html>";

        Log.e("DEBUG", "HTML "+HTML);

        Log.e("DEBUG", "BASE URL file://" + getExternalFilesDir(null));

        if (url != null)
        {
            mWebview.loadUrl(url);
        }
        else if (html != null)
        {
            // The base URL is the app's external files directory, so relative paths in the markup
            // resolve to files stored there.
            mWebview.loadDataWithBaseURL("file://" + getExternalFilesDir(null), html, "text/html", "utf-8", null);
        }
        else
        {
            mWebview.loadDataWithBaseURL("file://" + getExternalFilesDir(null), HTML, "text/html", "utf-8", null);
        }

        // A stop's poi_bg_color must be a decimal integer colour value, since Integer.parseInt
        // throws NumberFormatException on anything else, such as "#FFFFFF". The theme colour is
        // used next, and the html_bg resource colour last.
        if (bgColor != null)
        {
            mWebview.setBackgroundColor(Integer.parseInt(bgColor));
        } else if (ThemeManager.getInstance().getProperty("theme_html_bg_color") != null)
        {
            mWebview.setBackgroundColor(ThemeManager.getInstance().getProperty("theme_html_bg_color"));
        } else
        {
            mWebview.setBackgroundColor(getResources().getColor(R.color.html_bg));
        }

        // setLayerType exists only from API 11 (Honeycomb), so older devices skip the forced
        // software rendering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            mWebview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

}
