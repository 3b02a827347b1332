/*
 * Map overlay that serves the markers from a given list of NoteOverlayItem and, when a balloon is
 * tapped, opens that note in NoteReadingActivity with a scale animation.
 */
package ua.renlalix.deepmemo.maps;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;

import java.util.List;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.model.Note;
import ua.renlalix.deepmemo.ui.NoteReadingActivity;

public class NotesOverlay extends NotesItemizedOverlay {

    private List<NoteOverlayItem> items;
    private Activity activity;

    public NotesOverlay(Activity activity, Drawable defaultMarker, MapView mapView, List<NoteOverlayItem> items) {
        // boundCenterBottom anchors the marker's bottom centre on the map point.
        super(boundCenterBottom(defaultMarker), mapView);

        this.items = items;
        this.activity = activity;

        setBalloonBottomOffset(20);
        // Must come after items is assigned, because populate calls size and createItem to build
        // the markers.
        populate();
    }

    @Override
    protected NoteOverlayItem createItem(int indx) {
        return items.get(indx);
    }

    public int size() {
        return items.size();
    }

    @Override
    protected boolean onBalloonTap(int index, NoteOverlayItem item) { 
		Intent intent = new Intent(activity.getApplicationContext(), NoteReadingActivity.class);
		// The Note travels as a Parcelable keyed by its class name, so the reading screen must
		// read it with the same key.
		intent.putExtra(Note.class.getName(), item.getNote());
		activity.startActivity(intent);	
		
		// Called right after startActivity, so the given enter and exit animations replace the
		// default transition.
		activity.overridePendingTransition(R.anim.scale_from_center, R.anim.stub);
		
        return super.onBalloonTap(index, item);
    }
}
