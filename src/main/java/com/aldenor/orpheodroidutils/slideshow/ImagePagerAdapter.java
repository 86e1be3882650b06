/*
 * Pages through a shared bitmap list, inflating a new image layout for every page with a PhotoView
 * and a loading bar. A bitmap equal to defaultBmp counts as still loading and leaves the bar
 * visible. Any other bitmap hides the bar and, when mNbTimesLoaded holds exactly 1 for its
 * position, plays the fade-in. Clicks on the image go to the optional listener, and destroyItem
 * detaches the page view.
 */
package com.aldenor.orpheodroidutils.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.github.chrisbanes.photoview.PhotoView;
import com.aldenor.orpheodroidutils.R;

import java.util.ArrayList;
import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {

    Context mContext;
    LayoutInflater mLayoutInflater;
    ProgressBar progressBar;
    Bitmap defaultBmp;
    Animation fadeInEffect;
    List<Bitmap> bitmaps;
    /**
     * Only the six-argument constructor replaces this empty list, so with the others the position
     * check in instantiateItem fails and no fade runs.
     */
    List<Integer> mNbTimesLoaded = new ArrayList<>();
    View.OnClickListener onClickListener;

    public ImagePagerAdapter(Context context, List<Bitmap> b) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bitmaps = b;
    }

    public ImagePagerAdapter(Context context, List<Bitmap> b, Bitmap defaultBmp, Animation fadeEffect, List<Integer> mNbTimesLoaded, View.OnClickListener onClickListener) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bitmaps = b;
        this.onClickListener = onClickListener;
        this.defaultBmp = defaultBmp;
        this.fadeInEffect = fadeEffect;
        this.mNbTimesLoaded = mNbTimesLoaded;
    }

    public ImagePagerAdapter(Context context, List<Bitmap> b, View.OnClickListener onClickListener) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bitmaps = b;
        this.onClickListener = onClickListener;
    }

    @Override
    public int getCount() {
        return bitmaps.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key object is the inflated root returned by instantiateItem, cast here as a
        // RelativeLayout.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Pages are not recycled: each call inflates a new view.
        View itemView = mLayoutInflater.inflate(R.layout.image, container, false);
        PhotoView imageView = (PhotoView) itemView.findViewById(R.id.image_imageview);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setAdjustViewBounds(true);
        // Overwritten per page, so the field refers to the bar of the page instantiated last.
        progressBar = (ProgressBar) itemView.findViewById(R.id.image_progressbar);
        // Fade the bitmap in the first time it is loaded
        if (!bitmaps.get(position).sameAs(defaultBmp)) {
            // The size check avoids an out-of-range index. With defaultBmp null, sameAs returns
            // false, so every page hides its bar.
            if(position < mNbTimesLoaded.size() && mNbTimesLoaded.get(position) == 1)
                imageView.startAnimation(fadeInEffect);
            progressBar.setVisibility(View.GONE);
        }
        imageView.setImageBitmap(bitmaps.get(position));
        // forward clicks on the image to the listener
        if (onClickListener != null)
            imageView.getAttacher().setOnClickListener(onClickListener);

        // The page must be in the container before it is returned as its own key object.
        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        RelativeLayout viewImage = (RelativeLayout) object;
        container.removeView(viewImage);
    }

}
