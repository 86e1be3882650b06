// Stand-in for the Mapbox Maps SDK for Android (5.x API), served but whose native renderer cannot load on this JVM: only the members this project calls. Plain: the bitmap it is made from.
package com.mapbox.mapboxsdk.annotations;

import android.graphics.Bitmap;

public class Icon {

    private final Bitmap bitmap;

    Icon(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
