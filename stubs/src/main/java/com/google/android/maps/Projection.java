/*
 * Stand-in for the Google Maps add-on's Projection: converts between GeoPoints and the MapView's
 * screen pixels. The stand-in MapView implements it with a Web Mercator projection.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

    /**
     * Writes the pixel of the point into out (a new Point if out is null) and returns it.
     */
    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);
}
