/*
 * Stand-in for the Google Maps add-on's MapView: a ViewGroup usable from XML that keeps a centre
 * and a zoom level, draws a plain background with its overlays on top (no map tiles), turns
 * GeoPoints into pixels and back with a Web Mercator projection, passes taps to its overlays and
 * lays out children given MapView.LayoutParams at the pixel of their GeoPoint. The apiKey
 * attribute is ignored.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;
    /** Width and height in pixels of the whole world at zoom level 0. */
    private static final int TILE_SIZE = 256;
    private static final double MAX_LATITUDE = 85.05112878;
    private static final int BACKGROUND_COLOR = 0xFFEAE6DC;

    private GeoPoint mCenter = new GeoPoint(0, 0);
    private int mZoom = MIN_ZOOM;
    private final MapController mController = new MapController(this);
    private final Projection mProjection = new MercatorProjection();
    private final List<Overlay> mOverlays = new OverlayList();

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setClickable(true);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public MapController getController() {
        return mController;
    }

    public Projection getProjection() {
        return mProjection;
    }

    /**
     * The overlays in drawing order; the last one is drawn on top and is asked first about taps.
     * Changing the list redraws the map.
     */
    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    public int getZoomLevel() {
        return mZoom;
    }

    void moveTo(GeoPoint point) {
        mCenter = point;
        requestLayout();
        invalidate();
    }

    int zoomTo(int zoomLevel) {
        mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
        requestLayout();
        invalidate();
        return mZoom;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // This stub draws only a plain background colour under the overlays, where the Maps add-on
        // draws map tiles.
        canvas.drawColor(BACKGROUND_COLOR);
        // Overlays are copied first, so one may change the list while being drawn.
        List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this, true);
        }
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this, false);
        }
    }

    /**
     * Only a tap, a press and release that moves no more than the touch slop, is handled here;
     * dragging does not move the map in this stub, unlike the add-on's MapView, which pans when
     * dragged.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getX() - mDownX) <= mTouchSlop
                        && Math.abs(event.getY() - mDownY) <= mTouchSlop) {
                    onTap((int) event.getX(), (int) event.getY());
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Hands the tapped point to the overlays, topmost first, until one consumes it.
     */
    private void onTap(int x, int y) {
        GeoPoint p = mProjection.fromPixels(x, y);
        List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i).onTap(p, this)) {
                break;
            }
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Point anchor = new Point();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.mode == LayoutParams.MODE_MAP && lp.point != null) {
                mProjection.toPixels(lp.point, anchor);
                anchor.offset(lp.x, lp.y);
            } else {
                anchor.set(lp.x, lp.y);
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int left;
            switch (lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK) {
                case Gravity.CENTER_HORIZONTAL:
                    left = anchor.x - w / 2;
                    break;
                case Gravity.RIGHT:
                    left = anchor.x - w;
                    break;
                default:
                    left = anchor.x;
            }
            int top;
            switch (lp.alignment & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.CENTER_VERTICAL:
                    top = anchor.y - h / 2;
                    break;
                case Gravity.BOTTOM:
                    top = anchor.y - h;
                    break;
                default:
                    top = anchor.y;
            }
            child.layout(left, top, left + w, top + h);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0,
                LayoutParams.TOP_LEFT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    /**
     * Where a child of the map goes: at a GeoPoint (MODE_MAP, offset by x and y pixels) or at a
     * fixed pixel (MODE_VIEW); alignment says which point of the child sits there.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        public static final int MODE_MAP = 0;
        public static final int MODE_VIEW = 1;

        public static final int LEFT = Gravity.LEFT;
        public static final int RIGHT = Gravity.RIGHT;
        public static final int TOP = Gravity.TOP;
        public static final int BOTTOM = Gravity.BOTTOM;
        public static final int CENTER_HORIZONTAL = Gravity.CENTER_HORIZONTAL;
        public static final int CENTER_VERTICAL = Gravity.CENTER_VERTICAL;
        public static final int CENTER = Gravity.CENTER;
        public static final int TOP_LEFT = TOP | LEFT;
        public static final int BOTTOM_CENTER = BOTTOM | CENTER_HORIZONTAL;

        public int mode;
        public GeoPoint point;
        public int x;
        public int y;
        public int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            this.mode = MODE_MAP;
            this.point = point;
            this.alignment = alignment;
        }

        public LayoutParams(int width, int height, int x, int y, int alignment) {
            super(width, height);
            this.mode = MODE_VIEW;
            this.x = x;
            this.y = y;
            this.alignment = alignment;
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            this.mode = MODE_VIEW;
            this.alignment = TOP_LEFT;
        }
    }

    /**
     * Web Mercator: the world is a square of TILE_SIZE * 2^zoom pixels, and the map centre sits
     * in the middle of the view.
     */
    private class MercatorProjection implements Projection {

        @Override
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            double size = worldSize();
            double x = worldX(in.getLongitudeE6(), size) - worldX(mCenter.getLongitudeE6(), size);
            double y = worldY(in.getLatitudeE6(), size) - worldY(mCenter.getLatitudeE6(), size);
            out.set((int) Math.round(x + getWidth() / 2.0), (int) Math.round(y + getHeight() / 2.0));
            return out;
        }

        @Override
        public GeoPoint fromPixels(int x, int y) {
            double size = worldSize();
            double wx = worldX(mCenter.getLongitudeE6(), size) + x - getWidth() / 2.0;
            double wy = worldY(mCenter.getLatitudeE6(), size) + y - getHeight() / 2.0;
            double lon = (wx / size - 0.5) * 360.0;
            double lat = 90.0 - 360.0 * Math.atan(Math.exp(-(0.5 - wy / size) * 2 * Math.PI))
                    / Math.PI;
            return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
        }

        private double worldSize() {
            return (double) TILE_SIZE * (1L << mZoom);
        }

        private double worldX(int longitudeE6, double size) {
            return (longitudeE6 / 1E6 / 360.0 + 0.5) * size;
        }

        private double worldY(int latitudeE6, double size) {
            double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitudeE6 / 1E6));
            double sin = Math.sin(Math.toRadians(lat));
            return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
        }
    }

    /**
     * The overlay list; every change redraws the map.
     */
    private class OverlayList extends ArrayList<Overlay> {

        @Override
        public boolean add(Overlay overlay) {
            boolean added = super.add(overlay);
            postInvalidate();
            return added;
        }

        @Override
        public void add(int index, Overlay overlay) {
            super.add(index, overlay);
            postInvalidate();
        }

        @Override
        public Overlay remove(int index) {
            Overlay removed = super.remove(index);
            postInvalidate();
            return removed;
        }

        @Override
        public boolean remove(Object overlay) {
            boolean removed = super.remove(overlay);
            postInvalidate();
            return removed;
        }

        @Override
        public void clear() {
            super.clear();
            postInvalidate();
        }
    }
}
