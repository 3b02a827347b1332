/*
 * Shows the notes that have a location as pins on a map inside a fragment. After onCreateView
 * inflates the geo layout, onActivityCreated calls connectUI. connectUI wires the zoom buttons,
 * hides the save button, loads the newest notes with their attachments and adds them to the map as
 * one overlay.
 */
package ua.renlalix.deepmemo.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ZoomControls;

import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.dao.NoteAttachmentJoinDAO;
import ua.renlalix.deepmemo.dao.NoteDAO;
import ua.renlalix.deepmemo.maps.NoteOverlayItem;
import ua.renlalix.deepmemo.maps.NotesOverlay;
import ua.renlalix.deepmemo.model.Note;

public class MapNotesFragment extends LocalActivityManagerFragment {

    private MapView mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.geo, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This runs before the superclass call. getView() is already non-null here because
        // onCreateView has returned the inflated layout.
        connectUI();
        super.onActivityCreated(savedInstanceState);
    }

    private void connectUI() {

        mapView = (MapView) getView().findViewById(R.id.mapView);
        ZoomControls zoomCtl = (ZoomControls) getView().findViewById(R.id.zoomCtrl);

        // Zoom level 15 is set first, so the map opens at that level whether or not a note
        // supplies a center.
        mapView.getController().setZoom(15);

        zoomCtl.setOnZoomInClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapView.getController().zoomIn();
            }
        });
        zoomCtl.setOnZoomOutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapView.getController().zoomOut();
            }
        });

        Button btnSave = (Button) getView().findViewById(R.id.btnSaveGeo);
        // GONE hides the button and also frees its space, since nothing in this view saves a
        // location.
        btnSave.setVisibility(View.GONE);

        NoteAttachmentJoinDAO attachmentDao = new NoteAttachmentJoinDAO(getActivity().getApplicationContext());

        NoteDAO noteDao = new NoteDAO(getActivity().getApplicationContext());

        final List<Note> notes = noteDao.fetchNewest(0);
        // A null result leaves the map uncentered and without an overlay, while an empty list
        // still adds an overlay that has no items.
        if (notes != null) {
            // Center on the newest note only if it has a location
            if (!notes.isEmpty() && notes.get(0).getCoordinates() != null) {
                mapView.getController().setCenter(notes.get(0).getCoordinates().toGeoPoint());
            }
            Drawable blueMarker = getResources().getDrawable(R.drawable.pin_blue);
            List<NoteOverlayItem> overlays = new ArrayList<NoteOverlayItem>();
            for (Note n : notes) {

                // Only notes with a location are shown on the map
                if (n.getCoordinates() == null)
                    continue;

                // Attachments are loaded only for notes that will be drawn, with one
                // fetchAttachments call per located note, before each item is built.
                n.setAttachments(attachmentDao.fetchAttachments(n));
                overlays.add(new NoteOverlayItem(this.getActivity(), n));
            }
            NotesOverlay overlay = new NotesOverlay(this.getActivity(), blueMarker, mapView, overlays);
            mapView.getOverlays().add(overlay);
        }
    }
}
