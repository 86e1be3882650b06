/*
 * Shows the images attached to one tour stop as a swipeable full-screen gallery. onCreate reads
 * the tour id, stop id and image usage type from the intent, then loads the tour through the
 * persistence layer. When the tour arrives, the callback finds the stop, sets the title and calls
 * setImages. setImages picks the stop's assets with the requested usage, reads each one's image
 * uri, title and legend, decodes the bitmaps through further persistence calls and hands them to
 * the pager and its dot indicator.
 */
package com.aldenor.orpheodroidui.stop.image;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Content;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidutils.slideshow.Image;
import com.aldenor.orpheodroidutils.slideshow.ImagePagerAdapter;
import com.aldenor.orpheodroidutils.slideshow.ImageViewPager;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class StopImageFullScreenActivity extends StopActivity {

    private OrpheoActionBar actionBar;

    private ImageViewPager mViewPager;
    private CircleIndicator mIndicator;
    private ImageView mBackground;
    private TextView mTextView;
    /**
     * Image descriptions for the current stop, filled by setImages in asset-reference order.
     */
    private List<Image> mImages = new ArrayList<>();
    private String mImageType;

    private ViewPager.OnPageChangeListener onPageChangeListener;

    private Stop mStop;
    private Tour mTour;

    private IDataPersistence dataPersistence;

    /**
     * When both neo flags are set, losing focus broadcasts CLOSE_SYSTEM_DIALOGS so a system dialog
     * cannot stay over the gallery.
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

    @Override
    public void finishActivity()
    {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.e("MENU", "onCreate StopQuizzImageFullScreenActivity");

        actionBar = new OrpheoActionBar(this, this, getSupportActionBar());

        actionBar.hideHome();

        setContentView(R.layout.stop_image_full_screen);

        mViewPager = (ImageViewPager) findViewById(R.id.stop_image_full_screen_viewpager);
        mIndicator = (CircleIndicator) findViewById(R.id.stop_image_full_screen_indicator);
        mBackground = (ImageView) findViewById(R.id.stop_image_full_screen_background_imageview);

        Intent intent = getIntent();

        // getExtras() must be non-null here; the "tour", "stop" and "images_type" extras hold the
        // tour id, the stop id and the AssetRef usage to show.
        String tourId = intent.getExtras().getString("tour");
        final String stopId = intent.getExtras().getString("stop");
        mImageType = intent.getExtras().getString("images_type");

        dataPersistence = new DataFilesPersistence(this);
        dataPersistence.getTourById(tourId, new PersistenceHandler() {
            @Override
            public void onSuccessLoadTour(Tour tour) {
                mTour = tour;

                // Every stop whose id equals stopId calls setImages. Two stops with the same id
                // would therefore append their images to mImages twice.
                for (Stop stop : tour.getStopList())
                {
                    if (stop.getId().equals(stopId))
                    {
                        mStop = stop;
                        actionBar.setTitle(mStop.getTitle());
                        setImages();
                    }
                }

            }
        });

    }

    /**
     * Requires mStop and mTour to be set, so it runs only from the tour-load callback.
     */
    private void setImages()
    {
        List<Asset> assetImages = new ArrayList<>();
        // For each asset reference whose usage matches mImageType, the whole tour asset list is
        // scanned by id. A reference listed twice adds its asset twice.
        for (AssetRef assetRef : mStop.getAssetRefList())
        {
            for (Asset asset : mTour.getAssetList())
            {
                if (assetRef.getUsage().equals(mImageType) && asset.getId().equals(assetRef.getId()))
                {
                    assetImages.add(asset);
                }
            }
        }

        for (Asset asset : assetImages)
        {
            Image image = new Image();

            // Among sources, the last part equal to "image" gives the uri. Among contents, the
            // last "title_field" gives the title and the last "legende" gives the legend. Fields
            // with no match stay at their defaults.
            if (asset.getSourceList() != null)
            {
                for (Source source : asset.getSourceList())
                {
                    if (source.getPart().equals("image"))
                        image.uri = source.getUri();
                }
            }

            if (asset.getContentList() != null)
            {
                for (Content content : asset.getContentList())
                {
                    if (content.getPart().equals("title_field"))
                        image.title = content.getData();
                    if (content.getPart().equals("legende"))
                        image.legend = content.getData();
                }
            }

            mImages.add(image);
        }

        // Bitmaps are added from the load callbacks in the order those callbacks run, and an image
        // whose source or bitmap is null is left out.
        final List<Bitmap> bitmaps = new ArrayList<>();

        for (Image image : mImages)
        {
            Log.e("DEBUG", "image.uri "+image.uri);
            dataPersistence.getSourceByUri(image.uri, new PersistenceHandler()
            {
                @Override
                public void onSuccessLoadSource(SourceDB source)
                {
                    if(source != null) {
                        Bitmap bmp = com.aldenor.orpheodroidutils.Image.createBitmapFromAssetPaht(StopImageFullScreenActivity.this, source.getFilePath());
                        if (bmp != null) {
                            bitmaps.add(bmp);
                        }
                    }
                }
            });
        }

        mViewPager.setAdapter(new ImagePagerAdapter(this, bitmaps));

        Log.e("DEBUG", "mImages.size() "+mImages.size());
        // The dot indicator is hidden when there are zero or one images, counted from mImages,
        // since one page needs no pager dots.
        if (mImages.size() <= 1)
        {
            mIndicator.setVisibility(View.INVISIBLE);
        }
        mIndicator.setViewPager(mViewPager);

        // Posted to the pager so it runs after the pending layout; it reports page 0 as selected
        // only if a page-change listener has been set.
        mViewPager.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (onPageChangeListener != null)
                {
                    onPageChangeListener.onPageSelected(0);
                }
            }
        });
    }
}
