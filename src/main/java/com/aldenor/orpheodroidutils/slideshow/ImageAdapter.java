/*
 * Shows each bitmap of a shared list as an adapter item, in an inflated image layout with a
 * loading bar, and makes the image zoomable with PhotoViewAttacher. getView reuses a recycled
 * layout by reading back the ImageView it cached as a keyed tag. It hides the bar once the bitmap
 * differs from a 100x100 transparent one, and stores a fresh attacher as the layout's plain tag.
 */
package com.aldenor.orpheodroidutils.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.aldenor.orpheodroidutils.R;

import java.util.List;

public class ImageAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater mInflater;
    private List<Bitmap> bitmaps;
    /**
     * Stays null with the two-argument constructor, so the attacher keeps its own scale type.
     */
    private ImageView.ScaleType scaleType;
    /**
     * Set on every getView call, so it refers to the bar of the item last returned.
     */
    private ProgressBar progressBar;

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public ImageAdapter(Context c, List<Bitmap> b) {
        mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bitmaps = b;
    }

    public ImageAdapter(Context c, List<Bitmap> b, ImageView.ScaleType scaleType) {
        mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bitmaps = b;
        this.scaleType = scaleType;
    }

    public int getCount() {
        return bitmaps.size();
    }

    /**
     * Returns the boxed position, not the bitmap.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        RelativeLayout layoutItem = null;
        ImageView img = null;

        if (convertView == null) {
            // if it's not recycled
            layoutItem = (RelativeLayout) mInflater.inflate(R.layout.image, parent, false);
            img = (ImageView) layoutItem.findViewById(R.id.image_imageview);
            progressBar = (ProgressBar) layoutItem.findViewById(R.id.image_progressbar);
            // The keyed tag does not clash with the plain tag set to the attacher below, so both
            // survive recycling.
            layoutItem.setTag(R.id.image_imageview, img);

        } else {
            layoutItem = (RelativeLayout) convertView;
            img = (ImageView) layoutItem.getTag(R.id.image_imageview);
            // Only the ImageView is cached, so the bar is looked up again each time.
            progressBar = (ProgressBar) layoutItem.findViewById(R.id.image_progressbar);
        }
        img.setImageBitmap(bitmaps.get(position));
        Bitmap bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888); // this creates a bitmap which is completely transparent
        // sameAs compares size, config and pixels. A 100x100 fully transparent placeholder keeps
        // the bar shown, while any other bitmap, such as a 200x100 one, hides it.
        if (!bitmaps.get(position).sameAs(bmp)) {
            Log.d("ImaAda-", "Bitmap not default");
            progressBar.setVisibility(View.GONE);
        }
        PhotoViewAttacher mAttacher = new PhotoViewAttacher(img);
        if(scaleType != null){
            mAttacher.setScaleType(scaleType);
        }
        // Replaces the attacher stored on a recycled layout.
        layoutItem.setTag(mAttacher);

        return layoutItem;
    }
}
