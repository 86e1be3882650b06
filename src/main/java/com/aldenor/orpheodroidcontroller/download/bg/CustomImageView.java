package com.aldenor.orpheodroidcontroller.download.bg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidutils.Image;

/**
 * The view creates its own progress bar but never adds it to a layout; it only toggles that bar's
 * visibility.
 */
public class CustomImageView extends AppCompatImageView {

    // La progressbar
    public ProgressBar progressBar;

    /**
     * Becomes true once the load callback runs, whether or not a bitmap was decoded.
     */
    public boolean isDrawn = false;

    // Constructor
    public CustomImageView(Context context) {
        super(context);
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
    }

    // Constructor
    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
    }

    // Constructor
    public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);

    }

    /**
     * Retourne l'objet progressbar qui permet d'afficher que l'image n'est pas encore complete.
     * @return progressbar
     */
    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Permet de set l'objet progressbar qui permet d'afficher que l'image n'est pas encore complete.
     * @param progressBar
     */
    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
        // A replacement bar is always made visible.
        progressBar.setVisibility(View.VISIBLE);
    }


    /**
     * Permet de changer l'image de la listImageView de façon asynchrone.
     * @param persistence Objet de persistence
     * @param specifiedAsset L'asset de l'image a affiché
     */
    public void changeImage(IDataPersistence persistence, Asset specifiedAsset){
        Log.d("Sys-", "change image => assetId = " + specifiedAsset.getId());
        invalidate();

        // Only the first source is used; an empty source list throws here.
        Source source = specifiedAsset.getSourceList().get(0);
        if (source != null && source.getUri() != null) {

            persistence.getSourceByUri(source.getUri(), new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB sourceDB) {
                    Bitmap bmp = Image.createBitmapFromAssetPaht(getContext(), sourceDB.getFilePath());
                    if(bmp!=null){
                        invalidate();
                        setImageBitmap(bmp);
                        refreshDrawableState();

                        isDrawn = true;
                    }else{
                        // A bitmap that cannot be created falls back to a blue background, and the
                        // view still counts as drawn.
                        setBackgroundColor(Color.BLUE);

                        isDrawn = true;
                    }
                }
            });

            // Finalement, on met à invisible la progressbar
            progressBar.setVisibility(View.GONE);
        }

    }
}
