/*
 * Scans QR codes with the back camera and opens the stop they point to through the parent
 * MenuActivity. refresh, run from onResume when this fragment is current, resets the guard flags,
 * updates the title, then either asks for camera permission or starts scanning; a granted
 * permission result also starts scanning. onStop calls clear, which stops the camera. Each decoded
 * text goes to onQRCodeRead, which accepts JSON carrying tourUUID and stopUUID, or an http URL
 * whose numeric keycode query parameter matches a stop's keycode_qrcode property. Anything else
 * shows an invalid-code popup, and the openingPoi and invalidQrCodeDialogShown flags limit each
 * visit to one opened stop and one popup.
 */
package com.aldenor.orpheodroidui.menu.fragments.qrcode;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.Popup;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActionBar;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.MenuFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class StopQRCodeFragment extends MenuFragment implements IMenuActionBar, QRCodeReaderView.OnQRCodeReadListener {

    private QRCodeReaderView qrCodeReaderView;
    private LinearLayout qrcodeLayout;
    /**
     * Request code sent by refresh and matched in onRequestPermissionsResult; it is the only code
     * that method acts on.
     */
    private final int MY_PERMISSIONS_REQUEST_CAMERA = 1245;
    /**
     * Set by showInvalidQrCodeDialog so that a bad code decoded on many frames shows the popup
     * once; cleared in refresh.
     */
    boolean invalidQrCodeDialogShown = false;
    /**
     * Set once openStop succeeds so that later frames decoding the same code do not open the stop
     * again; cleared in refresh.
     */
    boolean openingPoi = false;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Kept as the parent into which startScan later inflates the camera reader view.
        qrcodeLayout = (LinearLayout) inflater.inflate(R.layout.qrcode_layout, container, false);
        updateActionBar();
        return qrcodeLayout;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA:
                // An empty result array counts as a refusal: scanning does not start, and the next
                // refresh asks for permission again.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startScan();
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void updateActionBar() {
        android.util.Log.e("DEBUG", "updateActionBar");
        // The title is only changed while this fragment is the one shown, so a hidden fragment
        // cannot overwrite another's title.
        if (mParentActivity != null && ((MenuActivity) mParentActivity).isCurrentFragment(this)) {
            OrpheoActionBar orpheoActionBar = ((MenuActivity) mParentActivity).getOrpheoActionBar();
            TextView titleTxt = orpheoActionBar.getTitleTextView();
            if (mStop != null && mStop.getTitle() != null) {
                // With keycode "12" and title "Hall" the title reads "12 - Hall".
                if(displayKeycodeBeforeTitle && keycode != null) {
                    titleTxt.setText(keycode + " - " + mStop.getTitle());
                } else {
                    titleTxt.setText(mStop.getTitle());
                }
            }
            orpheoActionBar.hideBack();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        android.util.Log.e("DEBUG", "QR onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        android.util.Log.e("DEBUG", "QR onStop");
        // The camera is released whenever the fragment stops; onResume's refresh starts it again.
        clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        android.util.Log.e("DEBUG", "QR onResume");

        // Scanning restarts only when this fragment is the one currently shown.
        if (((MenuActivity) mParentActivity).isCurrentFragment(this)) {
            refresh();
        }
    }

    private void startScan () {
        android.util.Log.d("DEBUG", "QR  startScan");
        // The reader view is inflated into qrcodeLayout and configured once; later calls reuse it
        // and only restart the camera.
        if (qrCodeReaderView == null) {
            View view = mParentActivity.getLayoutInflater().inflate(R.layout.qrcode_view, qrcodeLayout, true);
            qrCodeReaderView = (QRCodeReaderView) view.findViewById(R.id.qrcode_qrdecoderview);
            qrCodeReaderView.setOnQRCodeReadListener(this);

            // Use this function to enable/disable decoding
            qrCodeReaderView.setQRDecodingEnabled(true);

            // Use this function to change the autofocus interval
            qrCodeReaderView.setAutofocusInterval(2000L);
            // Use this function to set back camera preview
            qrCodeReaderView.setBackCamera();
        }

        qrCodeReaderView.startCamera();
    }

    private void stopScan () {
        android.util.Log.e("DEBUG", "QR stop scan");
        // Still null when scanning never started, for example after a refused permission, so there
        // is nothing to stop.
        if (qrCodeReaderView != null) {
            qrCodeReaderView.stopCamera();
        }
    }

    private void showInvalidQrCodeDialog() {
        if (invalidQrCodeDialogShown == false) {

            invalidQrCodeDialogShown = true;

            String title = TranslationManager.getInstance(mParentActivity).getTranslationForDefaultLocale("stop_qrcode_invalid_title");
            String message = TranslationManager.getInstance(mParentActivity).getTranslationForDefaultLocale("stop_qrcode_invalid_message");
            Popup popup = new Popup(mParentActivity);

            /**
             * hide cancel button
             */
            popup.hideCancelButton();

            // Both callbacks are empty, so the flag stays set until the next refresh even after
            // the popup is dismissed.
            popup.show(title, message, new Popup.IPopupButtonListener() {

                @Override
                public void onOk() {

                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    @Override
    public void refresh() {
        // Reset both guards so this visit can open a stop and report an invalid code again.
        openingPoi = false;
        invalidQrCodeDialogShown = false;
        android.util.Log.e("DEBUG", "refresh QRCODE fragment");
        updateActionBar();

        if (mParentActivity != null) {
            // Without camera permission a request is made and onRequestPermissionsResult starts
            // the scan once it is granted.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
            } else {
                startScan();
            }
        } else {
            android.util.Log.e("DEBUG", "mParentActivity is null = fuck");
        }
    }

    @Override
    public void clear() {
        stopScan();
    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {

        android.util.Log.d("DEBUG", "content " + text);
        // The substring test is a cheap filter; keys are checked again after parsing. Example:
        // {"tourUUID":"a","stopUUID":"b"} leads to openStop("a", "b").
        if (text.contains("tourUUID") && text.contains("stopUUID")) {
            try {
                JSONObject result = new JSONObject(text);

                // Valid JSON lacking either key ends here with no action and no popup.
                if (result.has("tourUUID") && result.has("stopUUID")) {
                    String tourUUID = result.getString("tourUUID");
                    String stopUUID = result.getString("stopUUID");

                    // openingPoi is tested first so openStop is not called again, and the flag is
                    // set only on success, so a failed open is retried on later frames.
                    if (openingPoi == false && ((MenuActivity) mParentActivity).openStop(tourUUID, stopUUID)) {
                        openingPoi = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showInvalidQrCodeDialog();
            }
        } else if (text.contains("http") && text.contains("keycode")) {
            try {
                Uri uri = Uri.parse(text);

                if (uri.getQueryParameter("keycode") != null) {
                    // A non-numeric keycode throws NumberFormatException, which the outer catch
                    // turns into the invalid popup.
                    int keycodeScan = Integer.parseInt(uri.getQueryParameter("keycode"));

                    // When no stop matches, or the tour has no stops, nothing opens and no popup
                    // is shown.
                    if (mTour != null && mTour.getStopList() != null) {
                        // The loop does not break on a match; openingPoi keeps a second matching
                        // stop from being opened.
                        for (Stop stop : mTour.getStopList()) {
                            String keycodeStr = TourMLManager.getInstance().getProperty(stop, "keycode_qrcode");

                            if (keycodeStr != null) {
                                // A stop whose property is not a number is skipped without showing
                                // a popup.
                                try {
                                    int keycodeStop = Integer.parseInt(keycodeStr);

                                    if (keycodeScan == keycodeStop) {
                                        if (openingPoi == false && ((MenuActivity)mParentActivity).openStop(mTour, stop)) {
                                            openingPoi = true;
                                        }
                                    }
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } else {
                    showInvalidQrCodeDialog();
                }
            } catch (Exception e) {
                e.printStackTrace();
                showInvalidQrCodeDialog();
            }
        } else {
            showInvalidQrCodeDialog();
        }
    }

}
