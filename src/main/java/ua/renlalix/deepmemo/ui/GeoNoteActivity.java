/*
 * Shows one saved location read-only. The Coordinates passed in the starting intent under the
 * class-name key are drawn as a marker, and the map is centered on them at zoom level 15. The zoom
 * buttons step the level and OK just closes the screen.
 */
package ua.renlalix.deepmemo.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ZoomControls;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.model.Coordinates;

public class GeoNoteActivity extends MapActivity {

	private MapView mapView;
	private Bitmap mPointImg;
	private Coordinates coordinates;

	private Overlay clientOverlay = new Overlay() {

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {

			// Skipped when the intent brought no coordinates or they were never marked changed;
			// otherwise the marker's bottom edge is centered on the point.
			if (coordinates != null && coordinates.isChanged()) {
				Point screenPoint = new Point();
				mapView.getProjection().toPixels(coordinates.toGeoPoint(),
						screenPoint);
				canvas.drawBitmap(mPointImg, screenPoint.x
						- mPointImg.getWidth() / 2, screenPoint.y
						- mPointImg.getHeight(), null);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The extra is looked up under the fully qualified class name, so the caller must use that
		// same key.
		coordinates = getIntent().getParcelableExtra(
				Coordinates.class.getName());
		setContentView(R.layout.geo_note);

		mPointImg = BitmapFactory.decodeResource(getResources(),
				R.drawable.maps_icon);

		mapView = (MapView) findViewById(R.id.mapViewNote);
		ZoomControls zoomCtrl = (ZoomControls) findViewById(R.id.zoomCtrlGeoNote);
		mapView.getController().setZoom(15);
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

		Button btnOKGeo = (Button) findViewById(R.id.btnOKGeoNote);
		btnOKGeo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mapView.getOverlays().add(clientOverlay);
		// Unlike the overlay, this centering reads the coordinates without a null check, so the
		// extra must be present.
		mapView.getController().setCenter(coordinates.toGeoPoint());

	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

}
