package ua.renlalix.deepmemo.maps;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import ua.renlalix.deepmemo.R;

/**
 * Note markers that open a balloon (NoteOverlayView) over the tapped marker. One balloon view is
 * made on the first tap and reused for later ones. Subclasses handle a tap on the balloon in
 * onBalloonTap.
 */
public abstract class NotesItemizedOverlay extends ItemizedOverlay<NoteOverlayItem> {

    private MapView mapView;
    private NoteOverlayView balloonView;
    private View clickRegion;
    private int viewOffset;

    private int currentFocussedIndex;
    private NoteOverlayItem currentFocussedItem;

    public NotesItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        super(defaultMarker);
        this.mapView = mapView;
        viewOffset = 0;
    }

    /**
     * Lifts the balloon this many pixels above the marker's point, so it doesn't cover the marker.
     */
    public void setBalloonBottomOffset(int pixels) {
        viewOffset = pixels;
    }

    /**
     * Called when the open balloon is tapped. Returns whether the tap was handled.
     */
    protected boolean onBalloonTap(int index, NoteOverlayItem item) {
        return false;
    }

    @Override
    protected boolean onTap(int index) {
        currentFocussedIndex = index;
        currentFocussedItem = createItem(index);

        boolean isRecycled;
        if (balloonView == null) {
            balloonView = new NoteOverlayView(mapView.getContext(), viewOffset);
            clickRegion = balloonView.findViewById(R.id.balloon_inner_layout);
            clickRegion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBalloonTap(currentFocussedIndex, currentFocussedItem);
                }
            });
            isRecycled = false;
        } else {
            isRecycled = true;
        }

        // Only one balloon is open on the map at a time.
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof NotesItemizedOverlay && overlay != this) {
                ((NotesItemizedOverlay) overlay).hideBalloon();
            }
        }

        balloonView.setData(currentFocussedItem);

        GeoPoint point = currentFocussedItem.getPoint();
        MapView.LayoutParams params = new MapView.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, point, MapView.LayoutParams.BOTTOM_CENTER);

        balloonView.setVisibility(View.VISIBLE);
        if (isRecycled) {
            balloonView.setLayoutParams(params);
        } else {
            mapView.addView(balloonView, params);
        }

        mapView.getController().animateTo(point);
        return true;
    }

    public void hideBalloon() {
        if (balloonView != null) {
            balloonView.setVisibility(View.GONE);
        }
    }
}
