/*
 * Stand-in for the Google Maps add-on's MapController: moves the centre and changes the zoom
 * level of its MapView. animateTo jumps straight to the point (no animation).
 */
package com.google.android.maps;

public class MapController {

    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mMapView.moveTo(point);
    }

    public void animateTo(GeoPoint point) {
        mMapView.moveTo(point);
    }

    /**
     * Returns the zoom level actually set, clamped to the supported range.
     */
    public int setZoom(int zoomLevel) {
        return mMapView.zoomTo(zoomLevel);
    }

    /**
     * Returns false when the map is already at its closest zoom.
     */
    public boolean zoomIn() {
        int before = mMapView.getZoomLevel();
        return mMapView.zoomTo(before + 1) != before;
    }

    /**
     * Returns false when the map is already at its widest zoom.
     */
    public boolean zoomOut() {
        int before = mMapView.getZoomLevel();
        return mMapView.zoomTo(before - 1) != before;
    }
}
