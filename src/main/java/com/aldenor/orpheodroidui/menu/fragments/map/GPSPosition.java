/*
 * Plain holder for a longitude/latitude pair in doubles; the constructor takes longitude before
 * latitude, and both fields stay publicly writable.
 */
package com.aldenor.orpheodroidui.menu.fragments.map;

public class GPSPosition {

    public double longitude;
    public double latitude;

    public GPSPosition(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }
}
