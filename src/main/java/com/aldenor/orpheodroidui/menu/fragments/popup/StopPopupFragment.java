/*
 * Builds a popup for a tour stop: an HTML description in a transparent WebView, an image, and a
 * close button. All of the work happens in onCreateView. Stop properties supply the description
 * page and the layout background color, and the stop's asset references are matched by id against
 * the tour's assets, so the first source of each match is loaded through dataPersistence into the
 * image. The other lifecycle and IMenuActionBar methods add nothing beyond super.
 */
package com.aldenor.orpheodroidui.menu.fragments.popup;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActionBar;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.MenuFragment;
import com.aldenor.orpheodroidutils.Image;

public class StopPopupFragment extends MenuFragment implements IMenuActionBar {

    private ImageView image;

    private ImageView close;

    private WebView mWebview;

    private RelativeLayout popupLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.stop_popup,
                container, false);

        popupLayout = (RelativeLayout) v.findViewById(R.id.stop_popup_layout);

        close = (ImageView) v.findViewById(R.id.stop_popup_close);

        image = (ImageView) v.findViewById(R.id.stop_popup_imageview);

        mWebview = (WebView) v.findViewById(R.id.stop_popup_webview);

        mWebview.setWebViewClient(new WebViewClient());
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setBuiltInZoomControls(false);
        mWebview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // Names are compared case-insensitively; each "popup_description_text" match loads a new
        // page, so the last one stays visible.
        if (mStop.getPropertySet() != null
                && mStop.getPropertySet().getList() != null) {
            for (Property p : mStop.getPropertySet().getList()) {

                if (p.getName().equalsIgnoreCase("popup_description_text")) {
                    // The inline CSS makes the text white so it reads against the popup background
                    // behind the transparent WebView.
                    String HTML = "<!DOCTYPE html>"
                            + "<html>"
                            + "<head>"
                            + "<style type=\"text/css\"> body{ color:white; } </style> "
                            + "<title>WEBVIEW</title>"
                            + "</head>"
                            + "<body>";

                    HTML += p.getProperty();

                    HTML += "</body>";

                    HTML += "</html>";

                    Log.e("DEBUG", "HTML " + HTML);
                    Log.e("DEBUG", "BASE URL file://" + mContext.getExternalFilesDir(null));

                    mWebview.loadDataWithBaseURL(
                            "file://" + mContext.getExternalFilesDir(null),
                            HTML, "text/html", "utf-8", null);

                    // The WebView is transparent so the color set on popupLayout shows through.
                    mWebview.setBackgroundColor(Color.TRANSPARENT);

                    // setLayerType exists only from API 11, hence the version check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        mWebview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                }

                if (p.getName().equalsIgnoreCase("popup_background_color")) {
                    // The value must be a decimal ARGB integer; for example "-16777216" gives
                    // opaque black.
                    popupLayout.setBackgroundColor(Integer.parseInt(p.getProperty()));
                }
            }
        }

        if (mStop.getAssetRefList() != null) {
            for (AssetRef mAssetRef : mStop.getAssetRefList()) {

                // Every tour asset is scanned for each reference. Each id match starts a load of
                // its first source's URI, so that source list needs at least one entry; with
                // several matches, whichever callback runs last sets the image.
                for (Asset mAsset : mTour.getAssetList()) {

                    if (mAssetRef.getId().equals(mAsset.getId())) {
                        dataPersistence.getSourceByUri(mAsset.getSourceList()
                                .get(0).getUri(), new PersistenceHandler() {

                                    @Override
                                    public void onSuccessLoadSource(SourceDB source) {
                                        if (source != null) {
                                            Bitmap bmp = Image.createBitmapFromAssetPaht(mContext, source.getFilePath());
                                            if (bmp != null) {
                                                image.setImageBitmap(bmp);
                                            } else {
                                                Log.e("DEBUG", "bmp is null");
                                            }

                                        }
                                    }
                                });

                    }
                }

            }
        }

        // The cast requires mParentActivity to be a MenuActivity; closeLastPopUpFragment closes
        // the most recent popup.
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ((MenuActivity) mParentActivity).closeLastPopUpFragment();

            }
        });
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void refresh() {

    }

    @Override
    public void clear() {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void updateActionBar() {

    }
}
