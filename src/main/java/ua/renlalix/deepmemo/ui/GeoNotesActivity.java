/*
 * Shows every note that has a location as a pin on a map, together with the device's position.
 * Each onResume reloads notes on a worker thread and builds one NoteOverlayItem, with its
 * attachments, per located note. Then, on the UI thread, the map's overlays are replaced by the
 * position marker and a fresh NotesOverlay. The position comes from the LocationUtils singleton,
 * read anew on each draw and by the locate button, so this activity keeps no location state of its
 * own.
 */
package ua.renlalix.deepmemo.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.List;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.dao.NoteAttachmentJoinDAO;
import ua.renlalix.deepmemo.dao.NoteDAO;
import ua.renlalix.deepmemo.maps.NoteOverlayItem;
import ua.renlalix.deepmemo.maps.NotesItemizedOverlay;
import ua.renlalix.deepmemo.maps.NotesOverlay;
import ua.renlalix.deepmemo.model.Coordinates;
import ua.renlalix.deepmemo.model.Note;
import ua.renlalix.deepmemo.util.LocationUtils;

public class GeoNotesActivity extends MapActivity {

	private MapView mapView;
	/**
	 * Kept in a field because loadNotes clears all overlays and must add this same instance back.
	 */
	private Overlay currentLocationOverlay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.geo_notes);

		mapView = (MapView) findViewById(R.id.mapView);
		ZoomControls zoomCtrl = (ZoomControls) findViewById(R.id.zoomCtrl);
		// Zoom 15 is set once here; loadNotes only recenters.
		mapView.getController().setZoom(15);
		currentLocationOverlay = new CurrentLocationOverlay(this);
		mapView.getOverlays().add(currentLocationOverlay);

		zoomCtrl.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapView.getController().zoomIn();
			}
		});

		zoomCtrl.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapView.getController().zoomOut();
			}
		});

		ImageView titleBtnLocation = (ImageView) findViewById(R.id.imgLocation);
		titleBtnLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Reads the shared fix at click time; until it is marked changed, a short toast is
				// shown instead of moving the map.
				Coordinates coordinates = LocationUtils.getInstance(
						GeoNotesActivity.this).getCoordinates();

				if (coordinates.isChanged()) {
					MapController mc = mapView.getController();
					mc.animateTo(coordinates.toGeoPoint());
				} else {
					Toast.makeText(GeoNotesActivity.this,
							"Waiting for location...", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		Toast.makeText(getApplicationContext(), R.string.geo_notes_msg,
	            Toast.LENGTH_SHORT).show();
	}

	/**
	 * Draws the shared current position centered on the point in both directions: a 20×20 bitmap
	 * at pixel (100, 200) is drawn from (90, 190).
	 */
	private class CurrentLocationOverlay extends Overlay {

		private Activity activity;
		private Bitmap marker;

		public CurrentLocationOverlay(Activity act) {
			activity = act;
			marker = BitmapFactory.decodeResource(act.getResources(),
					R.drawable.map_client);
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {

			Coordinates coordinates = LocationUtils.getInstance(activity)
					.getCoordinates();

			// Skipped on the shadow pass, so the marker is drawn once per frame.
			if (shadow == false && coordinates.isChanged()) {
				Point screenPoint = new Point();
				mapView.getProjection().toPixels(coordinates.toGeoPoint(),
						screenPoint);
				Paint paint = new Paint();
				paint.setStrokeWidth(1);
				paint.setARGB(255, 255, 255, 255);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawBitmap(marker,
						screenPoint.x - marker.getWidth() / 2,
						screenPoint.y - marker.getHeight() / 2, paint);
			}
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * DAO queries run on a new thread, and all map changes are posted back with runOnUiThread
	 * because views may only be touched there. A null note list leaves the map unchanged. Each
	 * call starts its own thread, so overlapping resumes can each replace the overlays in turn.
	 */
	private void loadNotes() {

		new Thread(new Runnable() {
			@Override
			public void run() {

				NoteAttachmentJoinDAO noteAttachmentJoinDAO = new NoteAttachmentJoinDAO(
						getApplicationContext());

				NoteDAO noteDAO = new NoteDAO(getApplicationContext());
				final List<Note> notes = noteDAO.fetchNewest(0);

				if (notes != null) {

					final Drawable blueDrawable = getResources().getDrawable(
							R.drawable.pin_blue);

					final List<NoteOverlayItem> overlays = new ArrayList<NoteOverlayItem>();

					for (Note note : notes) {

						// Every note with a location gets a pin.
						if (note.getCoordinates()!=null) {
						
							// Attachments are fetched here, off the UI thread, and only for notes
							// that get a pin.
							note.setAttachments(noteAttachmentJoinDAO
									.fetchAttachments(note));
	
							overlays.add(new NoteOverlayItem(GeoNotesActivity.this,
									note));
						
						}
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							
							// the newest note may be missing or have no location
							if (!notes.isEmpty() && notes.get(0).getCoordinates() != null) {
								// Every reload moves the view back to the newest note, even if the
								// user had panned away.
								mapView.getController().setCenter(notes.get(0).getCoordinates().toGeoPoint());
							}
							List<Overlay> mapOverlays = mapView.getOverlays();
							
							// hideBalloon is called on each old notes overlay before the list is
							// cleared and those overlays are dropped.
							for (Overlay overlay : mapOverlays) {
								if (overlay instanceof NotesItemizedOverlay) {
									((NotesItemizedOverlay) overlay)
											.hideBalloon();
								}
							}
							// Clearing removes every overlay, so the location marker is added
							// back below the new notes overlay.
							mapView.getOverlays().clear();
							mapView.getOverlays().add(currentLocationOverlay);
							// Added after the location marker, so the pins are drawn over it.
							mapView.getOverlays().add(new NotesOverlay(GeoNotesActivity.this, blueDrawable, mapView, overlays));
						}
					});
				}
			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Notes are reloaded on every resume, so changes made on other screens show up on return.
		loadNotes();
	}
}
