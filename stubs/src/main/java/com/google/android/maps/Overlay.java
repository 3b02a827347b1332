/*
 * Stand-in for the Google Maps add-on's Overlay: something drawn on top of a MapView that may
 * take taps. The MapView draws each overlay twice per frame, first with shadow true, then false.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /**
     * Called with the tapped point. Returning true consumes the tap, so overlays below don't get
     * it.
     */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }

    /**
     * Draws the drawable with its bounds offset to (x, y). The shadow pass draws nothing.
     */
    protected static void drawAt(Canvas canvas, Drawable drawable, int x, int y, boolean shadow) {
        if (shadow) {
            return;
        }
        canvas.save();
        canvas.translate(x, y);
        drawable.draw(canvas);
        canvas.restore();
    }
}
