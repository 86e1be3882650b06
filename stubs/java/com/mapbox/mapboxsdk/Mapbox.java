// Stand-in for the Mapbox Maps SDK for Android (5.x API), served but whose native renderer cannot load on this JVM: only the members this project calls. Plain: it keeps the access token it is given.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {

    private static Mapbox instance;

    private Context context;
    private String accessToken;

    private Mapbox(Context context, String accessToken) {
        this.context = context;
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) {
            instance = new Mapbox(context.getApplicationContext(), accessToken);
        } else {
            instance.accessToken = accessToken;
        }
        return instance;
    }

    public static String getAccessToken() {
        return instance != null ? instance.accessToken : null;
    }

    public static Context getApplicationContext() {
        return instance != null ? instance.context : null;
    }
}
