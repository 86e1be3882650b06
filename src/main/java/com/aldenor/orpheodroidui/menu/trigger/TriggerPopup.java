/*
 * Popup announcing a triggered stop, laid over the screen without blocking it. onCreate makes the
 * window non-modal and undimmed and fills the title and button labels from translations.
 * show(tour, stop, listener) calls super.show() first, which on the first show runs onCreate, and
 * then writes the message from the stop's keycode and title. It wires the buttons to dismiss and
 * notify the listener, then looks for a thumbnail asset whose image dataPersistence loads
 * asynchronously into the image view.
 */
package com.aldenor.orpheodroidui.menu.trigger;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.Popup;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.Image;

/**
 * Popup shown when a stop is triggered.
 */
public class TriggerPopup extends Popup {

	public TriggerPopup(Context context) {
		super(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With FLAG_NOT_TOUCH_MODAL, touches outside the popup go to the windows behind it, so the
        // screen underneath stays usable.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The window is typed as a system alert, so it is layered as a system window rather than
        // as part of the activity.
        getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

		title.setText(TranslationManager.getInstance(getContext()).getTranslationForDefaultLocale("triggering_popup_title"));
		ok.setText(TranslationManager.getInstance(getContext()).getTranslationForDefaultLocale("triggering_popup_ok"));
		cancel.setText(TranslationManager.getInstance(getContext()).getTranslationForDefaultLocale("triggering_popup_cancel"));
	}

	public void show(Tour mTour, Stop stop, final IPopupButtonListener listener) {
		super.show();

        String keycode = null;
        boolean displayKeycode = false;

        // Property names are compared ignoring case; when several keycode or poi_keycode
        // properties exist, the last one wins.
        if (stop != null && stop.getPropertySet() != null && stop.getPropertySet().getList() != null) {
            for (Property property : stop.getPropertySet().getList()) {
                if (property.getName().equalsIgnoreCase("keycode") || property.getName().equalsIgnoreCase("poi_keycode")) {
                    keycode = property.getProperty();
                }

                if (property.getName().equalsIgnoreCase("poi_display_keycode")) {
                    // parseBoolean yields true only for "true" in any case; any other value,
                    // including a missing one, gives false.
                    displayKeycode = Boolean.parseBoolean(property.getProperty());
                }
            }
        }

        // The app-wide resource flag comes first, and the stop's poi_display_keycode is used only
        // when that flag is false. Keycode "7" with title "Entrance" gives "7 - Entrance".
        if (keycode != null && getContext().getResources().getBoolean(R.bool.title_display_keycode_before_title)) {
            message.setText(keycode + " - " + stop.getTitle());
        } else if (keycode != null && displayKeycode) {
            message.setText(keycode + " - " + stop.getTitle());
        } else {
            message.setText(stop.getTitle());
        }

		this.ok.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View view) {
                Log.e("DEBUG", "ok.setOnClickListener");
				// OK dismisses before notifying the listener, while cancel notifies it first and
				// then dismisses.
				dismiss();

				listener.onOk();
			}
		});
		this.cancel.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View view) {
                Log.e("DEBUG", "cancel.setOnClickListener");

                listener.onCancel();

				dismiss();
			}
		});

        // Every tour asset is compared with each of the stop's references that has one of the
        // three image usages. A matching id takes that asset's first source, and since the loops
        // never break, the last match in tour order wins.
        Source imageSource = null;
        if (mTour.getAssetList() != null) {
            for (Asset asset : mTour.getAssetList()) {
                if (stop.getAssetRefList() != null) {
                    for (AssetRef assetRef : stop.getAssetRefList()) {
                        if (assetRef.getUsage().equals("poi_thumbnail") || assetRef.getUsage().equals("group_image") || assetRef.getUsage().equals("list_item_image")) {
                            if (asset.getId().equals(assetRef.getId())) {
                                imageSource = asset.getSourceList().get(0);
                            }
                        }
                    }
                }
            }
        }

        // The image view is shown as soon as a source is found, but the bitmap arrives later in
        // the persistence callback; if decoding returns null, no bitmap is set.
        if (imageSource != null) {
            image.setVisibility(View.VISIBLE);
            dataPersistence.getSourceByUri(imageSource.getUri(), new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB sourceDB) {
                    Bitmap bmp = Image.createBitmapFromAssetPaht(TriggerPopup.this.getContext(), sourceDB.getFilePath());
                    if (bmp != null) {
                        Log.e("DEBUG", "set image bitmap");
                        TriggerPopup.this.image.setImageBitmap(bmp);
                    } else {
                        Log.e("DEBUG", "bmp is null");
                    }
                }
            });
        }
	}
}
