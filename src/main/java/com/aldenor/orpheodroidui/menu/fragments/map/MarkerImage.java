/*
 * Image marker built from a resource, a Bitmap or a Drawable. Its natural size is captured at
 * construction and scaled with the map zoom only when sizeAuto is set. Markers made from a Bitmap
 * can switch to a grayscale copy and back.
 */
package com.aldenor.orpheodroidui.menu.fragments.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

public class MarkerImage extends Marker  {

    private boolean sizeAuto;
    /**
     * Set only by the Bitmap constructor; the grayscale and restore methods depend on it.
     */
    private Bitmap orignalBitmap;



    private void init(Context context, boolean sizeAuto) {
        this.sizeAuto = sizeAuto;

    }

    int width;
    int height;

    public MarkerImage(Context context, int imageR, boolean sizeAuto, double ratioMapPixelMeter) {
        super(context, ratioMapPixelMeter);
        setBackgroundResource(imageR);
        init(context, sizeAuto);
        setPadding(0,0,0,0);
        // Natural size that updateSize scales from.
        width = getBackground().getIntrinsicWidth();
        height = getBackground().getIntrinsicHeight();
    }

    public MarkerImage(Context context, Bitmap bitmap, boolean sizeAuto, double ratioMapPixelMeter){
        super(context, ratioMapPixelMeter);
        orignalBitmap = bitmap;
        Drawable d = new BitmapDrawable(getResources(), bitmap);
        setBackgroundDrawable(d);

        init(context, sizeAuto);

        // The bitmap's own size; the other constructors take the drawable's intrinsic size.
        width = bitmap.getWidth();
        height = bitmap.getHeight();
    }

    public MarkerImage(Context context, Drawable drawable, boolean sizeAuto, double ratioMapPixelMeter) {
        super(context, ratioMapPixelMeter);
        setBackgroundDrawable(drawable);
        init(context, sizeAuto);
        width = drawable.getIntrinsicWidth();
        height = drawable.getIntrinsicHeight();
    }


    @Override
    protected void updateSize(float scale) {
        // The real scale is stored first so draw still uses it, even when the image size ignores
        // zoom below.
        super.updateSize(scale);
        // Used without a null check, so this must only run once the view has layout params.
        ViewGroup.LayoutParams params = getLayoutParams();
        if (!sizeAuto) scale = 1.0F;
        // Truncating cast: e.g. 64 × 48 at scale 0.5 gives 32 × 24, and at 0.33 gives 21 × 15.
        params.width = (int) (width * scale);
        params.height = (int) (height * scale);
        setLayoutParams(params);

        requestLayout();
    }

    public void setAutoBitmapTouchDown() {

       // Only markers built from a Bitmap change; the others keep their background.
       if (orignalBitmap !=null){
           int height = orignalBitmap.getHeight();
           int width = orignalBitmap.getWidth();

           // A new bitmap is allocated on each call; the original stays untouched for
           // setOrignalBitmap.
           Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
           Canvas c = new Canvas(bmpGrayscale);
           Paint paint = new Paint();
           ColorMatrix cm = new ColorMatrix();
           // Saturation 0 turns every pixel into its grey value while keeping alpha.
           cm.setSaturation(0);
           ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
           paint.setColorFilter(f);
           c.drawBitmap(orignalBitmap, 0, 0, paint);


           Drawable d = new BitmapDrawable(getResources(), bmpGrayscale);
           setBackgroundDrawable(d);
       }
    }

    /**
     * Restores the colour image; only meaningful for markers built from a Bitmap.
     */
    public void setOrignalBitmap() {
        Drawable d = new BitmapDrawable(getResources(), orignalBitmap);
        setBackgroundDrawable(d);

    }
}
