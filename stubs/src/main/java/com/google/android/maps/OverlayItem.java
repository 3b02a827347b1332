/*
 * Stand-in for the Google Maps add-on's OverlayItem: one marker of an ItemizedOverlay with its
 * point, title and snippet.
 */
package com.google.android.maps;

public class OverlayItem {

    protected final GeoPoint mPoint;
    protected final String mTitle;
    protected final String mSnippet;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
        mTitle = title;
        mSnippet = snippet;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }
}
