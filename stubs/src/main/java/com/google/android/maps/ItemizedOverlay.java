/*
 * Stand-in for the Google Maps add-on's ItemizedOverlay: draws one marker (the default marker) per
 * item at the item's point and reports a tap on a marker through onTap(int). Subclasses supply the
 * items through size() and createItem(int) and call populate() once they are ready.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable mDefaultMarker;
    private final List<Item> mItems = new ArrayList<Item>();
    private int mLastFocusedIndex = -1;

    public ItemizedOverlay(Drawable defaultMarker) {
        mDefaultMarker = defaultMarker;
    }

    /**
     * Sets the bounds so the drawable's bottom-centre sits on the point it is drawn at.
     */
    protected static Drawable boundCenterBottom(Drawable balloon) {
        int w = balloon.getIntrinsicWidth();
        int h = balloon.getIntrinsicHeight();
        balloon.setBounds(-w / 2, -h, w - w / 2, 0);
        return balloon;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /**
     * Reads every item once through createItem; later draws and taps use these items.
     */
    protected final void populate() {
        mItems.clear();
        int count = size();
        for (int i = 0; i < count; i++) {
            mItems.add(createItem(i));
        }
        mLastFocusedIndex = -1;
    }

    public final Item getItem(int position) {
        return mItems.get(position);
    }

    protected int getLastFocusedIndex() {
        return mLastFocusedIndex;
    }

    protected void setLastFocusedIndex(int lastFocusedIndex) {
        mLastFocusedIndex = lastFocusedIndex;
    }

    /**
     * Called when the marker of the item at index is tapped. Returns whether the tap was handled.
     */
    protected boolean onTap(int index) {
        return false;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Projection projection = mapView.getProjection();
        Point p = new Point();
        for (Item item : mItems) {
            projection.toPixels(item.getPoint(), p);
            drawAt(canvas, mDefaultMarker, p.x, p.y, shadow);
        }
    }

    /**
     * The topmost marker (the last drawn) whose bounds hold the tapped pixel gets the tap.
     */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(p, null);
        Point marker = new Point();
        for (int i = mItems.size() - 1; i >= 0; i--) {
            projection.toPixels(mItems.get(i).getPoint(), marker);
            if (mDefaultMarker.getBounds().contains(tap.x - marker.x, tap.y - marker.y)) {
                mLastFocusedIndex = i;
                return onTap(i);
            }
        }
        return false;
    }
}
