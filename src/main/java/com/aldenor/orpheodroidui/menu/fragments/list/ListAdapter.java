/*
 * Binds each stop of a list to a row showing its title (optionally prefixed by its keycode), a
 * thumbnail and, for group stops, an HTML description, over a background that changes with the
 * row's state. Row children are looked up once when a row is inflated, then kept as tags on the
 * row so recycled rows reuse them. Thumbnails are requested through DownloadManager at most once
 * per asset per adapter. Their files are found through IDataPersistence, decoded, and cached in a
 * map that later binds read from. Each row records which asset it is waiting for, so a late result
 * for a recycled row triggers a rebind instead of drawing onto the wrong stop.
 */
package com.aldenor.orpheodroidui.menu.fragments.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.Color;
import com.aldenor.orpheodroidutils.Image;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter for a list of stops.
 */
public class ListAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * The inflater is derived from the context and is used both to inflate rows and, through its
	 * context, to decode thumbnail files.
	 */
	private LayoutInflater mInflater;
	private Tour tour;
	private List<Stop> stops;

    /**
     * Used twice: DownloadManager receives it for thumbnail downloads, and it resolves a
     * downloaded source's URI to a local file path.
     */
    IDataPersistence dataPersistence;

	/**
	 * display keycode of each stop if true
	 */
	private boolean displayKeycode = false;

	/**
	 * Assets whose download this adapter has already requested. An asset stays here once added, so
	 * scrolling back to its row never starts a second download, even while the first is still
	 * running.
	 */
	private List<Asset> assetsDownloaded = new ArrayList<Asset>();

	/**
	 * Decoded thumbnails keyed by asset. The download callback fills this map, and a bind reads it
	 * when the asset is already in assetsDownloaded.
	 */
	private HashMap<Asset, Bitmap> assetsBitmap = new HashMap<Asset, Bitmap>();

	/**
	 * Background color of the item in the list
	 */
	private int itemBGColor;
	/**
	 * Text color of the item in the list
	 */
	private int itemTextColor;

    /**
     * Constructor
     *
     * @param context
     *            : context
     * @param tour
     *            : overview tour
     * @param stops
     *            : list of stops
     */
    public ListAdapter(Context context, IDataPersistence dp, Tour tour, List<Stop> stops, boolean displayKeycode,
                       int itemBGColor, int itemTextColor) {
        super();
        this.mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
        this.dataPersistence = dp;
        this.tour = tour;
        this.stops = stops;
        // Applies to every row; a single stop can still turn keycode display on for its own row
        // through its poi_display_keycode property.
        this.displayKeycode = displayKeycode;
        this.itemBGColor = itemBGColor;
        this.itemTextColor = itemTextColor;
    }

	@Override
	public int getCount() {
		// The list is held as passed, not copied, so the count follows the caller's list.
		return stops.size();
	}

	@Override
	public Stop getItem(int position) {
		return stops.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView,
			android.view.ViewGroup parent) {

		Stop stop = stops.get(position);

		View view = convertView;
		final ImageView view_vignette;
		final ProgressBar view_loading;
		TextView text;
		TextView descriptionTextView;
		LinearLayout layoutItem;
		String keycode = null;
		String description = null;
		boolean displayKeycodePOI = false;

		// Property names are matched case-insensitively, and if a name repeats, the last value
		// wins. An exception from one property, such as a null name, is swallowed, so only that
		// property is skipped.
		if (stop.getPropertySet() != null && stop.getPropertySet().getList() != null) {
			for (Property prop : stop.getPropertySet().getList()) {
				try {
					if (prop.getName().equalsIgnoreCase("keycode")) {
						keycode = prop.getProperty();
					}
					if (prop.getName().equalsIgnoreCase("poi_description")) {
						description = prop.getProperty();
					}
					if (prop.getName().equalsIgnoreCase("poi_display_keycode")) {
						displayKeycodePOI = Boolean.parseBoolean(prop
								.getProperty());
					}
				} catch (Exception e) {
				}
			}
		}

		// A fresh row looks up its children once; a recycled row gets them back from the tags set
		// below, avoiding findViewById on every bind.
		if (view == null) {
			view = mInflater.inflate(R.layout.stop_list_item, parent, false);

			layoutItem = (LinearLayout) view;
			text = (TextView) layoutItem.findViewById(R.id.list_item_text);
			view_loading = (ProgressBar) layoutItem
					.findViewById(R.id.list_item_progressbar);
			view_vignette = (ImageView) layoutItem
					.findViewById(R.id.list_item_vignette);
			descriptionTextView = (TextView) layoutItem
					.findViewById(R.id.list_item_webview);
		} else {
			layoutItem = (LinearLayout) view;
			view_loading = (ProgressBar) layoutItem
					.getTag(R.id.list_item_progressbar);
			text = (TextView) layoutItem.getTag(R.id.list_item_text);
			view_vignette = (ImageView) layoutItem
					.getTag(R.id.list_item_vignette);
			descriptionTextView = (TextView) layoutItem
					.getTag(R.id.list_item_webview);
		}

		// The tags are keyed by the child ids, so the same ids serve as lookup keys on the
		// recycled path.
		layoutItem.setTag(R.id.list_item_progressbar, view_loading);
		layoutItem.setTag(R.id.list_item_text, text);
		layoutItem.setTag(R.id.list_item_vignette, view_vignette);
		layoutItem.setTag(R.id.list_item_webview, descriptionTextView);

		// A keycode of "-1" counts as none. With keycode "12" and title "Hall", either the
		// adapter-wide flag or the stop's own flag produces "12 - Hall"; otherwise only the title
		// is shown.
		if (displayKeycode && keycode != null && !keycode.equals("-1")) {
			text.setText(keycode + " - " + stop.getTitle());
		} else {
			if (displayKeycodePOI && keycode != null && !keycode.equals("-1")) {
				text.setText(keycode + " - " + stop.getTitle());
			} else {
				text.setText("" + stop.getTitle());
			}
		}

		// Load the thumbnail of the stop into the vignette

		Asset vignetteAsset = TourMLManager.getInstance().getAsset(
				tour, stop, "poi_thumbnail");
        // The row records whose thumbnail it shows, so a download finishing after the row is
        // recycled for another stop is not drawn on it.
        view_vignette.setTag(R.id.list_item_vignette, vignetteAsset);
        if (vignetteAsset != null){
            // Until its thumbnail is cached the row shows the spinner, not a previous stop's image.
            view_loading.setVisibility(View.VISIBLE);
            view_vignette.setVisibility(View.GONE);
            view_vignette.setImageDrawable(null);
            // The first bind for an asset starts its download. Later binds, including those made
            // while the download is still running, take the cache branch.
            if (!assetsDownloaded.contains(vignetteAsset)) {
                assetsDownloaded.add(vignetteAsset);
                final ImageView vignetteView = view_vignette;
                final ProgressBar bar = view_loading;

                // stop.getId() is passed as the parent ID so the callback can reject results that
                // belong to another stop.
                DownloadManager.getInstance().downloadAsset(mContext, tour, vignetteAsset, stop.getId(), dataPersistence, new DownloadAssetHandler() {

                    @Override
                    public void onDownloadedAsset(DownloadAsset downloadAsset){
                        Asset asset = downloadAsset.getAsset();
                        AssetRef ref = null;
                        // The asset must be referenced by this stop; if several refs share its id,
                        // the last one decides the usage check.
                        for (AssetRef r : stop.getAssetRefList()){
                            if (r.getId().equals(asset.getId()))
                                ref = r;
                        }

                        // Only a poi_thumbnail result for this stop is used; anything else is
                        // ignored and the row keeps its spinner.
                        if (ref != null && downloadAsset.getParentID().equals(stop.getId()) && ref.getUsage().equals("poi_thumbnail")){

                            // Only the asset's first source is used, and its URI is resolved to a
                            // local file through the persistence layer.
                            final Source vignetteSource = asset.getSourceList().get(0);
                            if (vignetteSource != null && vignetteSource.getUri()  != null){
                                dataPersistence.getSourceByUri(vignetteSource.getUri(), new PersistenceHandler() {
                                    @Override
                                    public void onSuccessLoadSource(SourceDB source) {
                                        if (source != null){

                                            final Bitmap bmp = Image.createBitmapFromAssetPaht(mInflater.getContext(), source.getFilePath());

                                            if (bmp != null) {
                                                // The bitmap is cached before posting so that a
                                                // rebind triggered by the tag check below finds it.
                                                assetsBitmap.put(asset, bmp);
                                                vignetteView.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // A different tag means this row now shows another
                                                        // stop. Instead of drawing, the adapter rebinds all
                                                        // rows, and the row for this stop, if visible, takes
                                                        // the cached bitmap.
                                                        if (vignetteView.getTag(R.id.list_item_vignette) != vignetteAsset) {
                                                            // recycled for another stop: the rows
                                                            // bind again, this one from the cache
                                                            notifyDataSetChanged();
                                                            return;
                                                        }
                                                        // INVISIBLE keeps the spinner's space in the layout,
                                                        // unlike the GONE used for stops without a
                                                        // thumbnail.
                                                        bar.setVisibility(View.INVISIBLE);
                                                        vignetteView.setVisibility(View.VISIBLE);
                                                        vignetteView.setImageBitmap(bmp);
                                                    }
                                                });
                                            } else {
                                                Log.e("DEBUG", "bmp is null");
                                            }
                                        }
                                    }
                                });
                            }

                        }

                    }
                });

            } else {
                // If the download has not finished yet, the row keeps the spinner set above. It
                // gets its image when the callback caches the bitmap and then draws or rebinds.
                if (assetsBitmap.containsKey(vignetteAsset)) {
                    view_loading.setVisibility(View.INVISIBLE);
                    view_vignette.setVisibility(View.VISIBLE);
                    view_vignette.setImageBitmap(assetsBitmap
                            .get(vignetteAsset));
                }
            }
        } else {
            // A stop without a thumbnail asset hides both the spinner and the image.
            view_loading.setVisibility(View.GONE);
            view_vignette.setVisibility(View.GONE);
        }



		// Background colors for the pressed, focused, selected and normal states

		int itemBGColorSelected = Color.alterColor(itemBGColor, 0.80f);

		// Pressed, focused and selected share the color produced by Color.alterColor with factor
		// 0.80; only the normal state uses the plain item color.
		int pressed = itemBGColorSelected;
		int focused = itemBGColorSelected;
		int selected = itemBGColorSelected;
		int normal = itemBGColor;

		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_pressed },
				new ColorDrawable(pressed));
		drawable.addState(new int[] { android.R.attr.state_focused },
				new ColorDrawable(focused));
		drawable.addState(new int[] { android.R.attr.state_selected },
				new ColorDrawable(selected));
		// The empty state set matches every state, and StateListDrawable picks the first match, so
		// this default must be added last or it would hide the others.
		drawable.addState(new int[] {}, new ColorDrawable(normal));

		layoutItem.setBackgroundDrawable(drawable);
		text.setTextColor(itemTextColor);
		descriptionTextView.setTextColor(itemTextColor);

		// The description appears only when the stop has a poi_description property and its view
		// name contains "group" in any case. toLowerCase requires getView() to be non-null here.
		if (description != null
				&& (stop.getView().toLowerCase().contains("group"))) {
			descriptionTextView.setVisibility(View.VISIBLE);
			descriptionTextView.setText(Html.fromHtml(description));
			descriptionTextView.setBackgroundColor(0x00000000); // transparent
																// color for
																// textView
																// background
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				descriptionTextView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}

		} else {
			descriptionTextView.setVisibility(View.GONE);
		}

		return view;
	}

}
