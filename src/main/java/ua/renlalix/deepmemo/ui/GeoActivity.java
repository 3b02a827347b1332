/*
 * Lets the user pick a place on a map and returns it to the caller as a Coordinates extra.
 * onCreate wires two overlays, the zoom and locate buttons and the OK handler, then starts
 * location tracking. Fixes reach the shared locationListener and go through setCoordinates into
 * the coordinates field, which the self marker draws and the locate button centers on. A tap
 * stores a GeoPoint in point; OK reverse-geocodes it, packs it with the address and finishes with
 * RESULT_OK. Updates are requested in onResume and removed in onPause.
 */
package ua.renlalix.deepmemo.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;
import java.util.Locale;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.model.Coordinates;

public class GeoActivity extends MapActivity {

	private MapView mapView;
	private Bitmap mapIconTermSelf;
	private Bitmap mPointImg;
	/**
	 * Device fix written by setCoordinates; shared by clientOverlay, the locate button and the
	 * listener's accuracy check.
	 */
	private Coordinates coordinates;
	private LocationManager locmanager;
	/**
	 * Last tapped map position; null until the first tap, and OK returns a place only when it is
	 * set.
	 */
	private GeoPoint point;

	public static final int GEO_REQUEST_CODE = 606;

	private Overlay clientOverlay = new Overlay() {

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {

			// Draws only after setCoordinates has marked the coordinates changed.
			if (coordinates.isChanged()) {
				Point screenPoint = new Point();
				mapView.getProjection().toPixels(coordinates.toGeoPoint(),
						screenPoint);
				// The icon's bottom edge is centered on the point: a 32×48 icon at pixel (100,
				// 200) has its top-left corner drawn at (84, 152).
				canvas.drawBitmap(mapIconTermSelf, screenPoint.x
						- mapIconTermSelf.getWidth() / 2, screenPoint.y
						- mapIconTermSelf.getHeight(), null);
			}
		}
	};

	private Overlay pointOverlay = new Overlay() {

		// Each tap replaces the previous point; returning false leaves the tap unconsumed, so
		// other overlays can still receive it.
		public boolean onTap(GeoPoint p, MapView mapView) {
			point = p;
			return false;
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {

			if (point != null) {
				Point screenPoint = new Point();
				mapView.getProjection().toPixels(point, screenPoint);
				canvas.drawBitmap(mPointImg, screenPoint.x
						- mPointImg.getWidth() / 2, screenPoint.y
						- mPointImg.getHeight(), null);
			}
		}
	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.geo);

		mPointImg = BitmapFactory.decodeResource(getResources(),
				R.drawable.maps_icon);
		mapIconTermSelf = BitmapFactory.decodeResource(getResources(),
				R.drawable.map_term_self);

		mapView = (MapView) findViewById(R.id.mapView);
		mapView.getOverlays().add(clientOverlay);
		mapView.getOverlays().add(pointOverlay);

		ZoomControls zoomCtrl = (ZoomControls) findViewById(R.id.zoomCtrl);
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
				// Centering needs a fix; until setCoordinates has run, only a toast is shown.
				if (coordinates.isChanged()) {
					MapController mc = mapView.getController();
					mc.animateTo(coordinates.toGeoPoint());
				} else {
					Toast.makeText(GeoActivity.this,
							"Waiting for location...", Toast.LENGTH_LONG)
							.show();
				}
			}
		});

		final Button btnOKGeo = (Button) findViewById(R.id.btnSaveGeo);
		btnOKGeo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String addressText = null;
				Geocoder geocoder = new Geocoder(getBaseContext(),
						Locale.getDefault());
				try {
					// Microdegrees become degrees (50450000 gives 50.45) and a single match is
					// requested, whose first two address lines are joined. Any exception,
					// including the one raised when no point has been tapped, is only printed and
					// leaves addressText null.
					List<Address> addresses = geocoder.getFromLocation(
							point.getLatitudeE6() / 1E6,
							point.getLongitudeE6() / 1E6, 1);
					if (!addresses.isEmpty()) {
						Address address = addresses.get(0);
						addressText = address.getAddressLine(0)
								+ ", " + address.getAddressLine(1);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				Intent data = new Intent();
				// Without a tapped point no place is returned.
				if (point != null) {
					Coordinates picked = new Coordinates();
					picked.setLatitude(point.getLatitudeE6() / 1E6);
					picked.setLongtitude(point.getLongitudeE6() / 1E6);
					picked.setAddress(addressText);
					picked.setChanged(true);
					data.putExtra("ua.renlalix.deepmemolocation", picked);
				}
				// RESULT_OK is sent even when the intent carries no location, so the caller has to
				// check for the extra.
				setResult(RESULT_OK, data);
				finish();
			}
		});

		// Must exist before gotCurrentCoordinates, whose fallback and setCoordinates write into
		// it.
		coordinates = new Coordinates();
		
		locmanager = (LocationManager) getSystemService(LOCATION_SERVICE);

		// Registers for updates at once and, while there is no fix yet, falls back to cached
		// locations.
		gotCurrentCoordinates();

	}

	@Override
	protected void onResume() {
		super.onResume();
		requestLocationUpdates();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops every update for the shared listener while the screen is not in the foreground.
		locmanager.removeUpdates(locationListener);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Removes all registrations of the listener before requesting again. If no fix has arrived, it
	 * tries the cached last known locations and warns the user if those yield nothing either.
	 */
	private void gotCurrentCoordinates() {

		locmanager.removeUpdates(locationListener);
		
		requestLocationUpdates();
		
		if (!coordinates.isChanged()) {
			updateLastKnowLocation(coordinates);
			if (!coordinates.isChanged()) {
				Toast.makeText(
						this,
						"We can not determine your location. You can write the city name in the box on the form and click OK.",
						Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Network updates are used only when that provider and Wi-Fi are both on; otherwise the
	 * passive provider is used on API levels above ECLAIR_MR1 (7). GPS is requested whenever the
	 * device lists it, enabled or not. Each request uses a 1 ms minimum interval and 0 m minimum
	 * distance. Returns true if at least one request was made.
	 */
	private boolean requestLocationUpdates() {

		boolean res = false;

		final WifiManager wfManager = (WifiManager) getSystemService(WIFI_SERVICE);

		if (locmanager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
				&& wfManager.isWifiEnabled()) {
			locmanager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
					1, 0, locationListener);
			res = true;
		} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1
				&& locmanager
						.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
			locmanager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
					1, 0, locationListener);
			res = true;
		}

		if (locmanager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
			locmanager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1,
					0, locationListener);
			res = true;
		}
		return res;

	}

	/**
	 * Takes the first non-null cached fix in the order GPS, network, passive; if all are null the
	 * coordinates stay unchanged.
	 */
	private void updateLastKnowLocation(Coordinates coordinates) {

		Location location = null;
		String[] providers = new String[] { LocationManager.GPS_PROVIDER,
				LocationManager.NETWORK_PROVIDER,
				LocationManager.PASSIVE_PROVIDER };
		for (String provider : providers) {
			location = locmanager.getLastKnownLocation(provider);
			if (location != null) {
				break;
			}
		}

		if (location != null) {
			setCoordinates(location);
		}

	}

	/**
	 * Copies the fix into the shared field, marks it changed and recenters the map; without a map
	 * view it unregisters the listener instead.
	 */
	private void setCoordinates(Location location) {

		coordinates.setLatitude(location.getLatitude());
		coordinates.setLongtitude(location.getLongitude());
		coordinates.setAccuracy(location.getAccuracy());
		coordinates.setChanged(true);

		if (mapView != null) {
			MapController mapCtrl = mapView.getController();
			mapCtrl.setCenter(coordinates.toGeoPoint());
		} else {
			if (locationListener != null) {
				locmanager.removeUpdates(locationListener);
			}
		}

	}

	/**
	 * Field initializers run at construction, before onCreate, so this listener exists when
	 * gotCurrentCoordinates first uses it.
	 */
	private LocationListener locationListener = new LocationListener() {
		// The first fix is always taken and later ones only when at least as accurate: with 50 m
		// stored, a 30 m fix is taken and an 80 m fix is ignored.
		@Override
		public void onLocationChanged(final Location location) {
			// Accuracy is a radius in meters, so a smaller one is a better fix.
			if (!coordinates.isChanged() || location.getAccuracy() <= coordinates.getAccuracy())
				setCoordinates(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
			// Only GPS changes produce a toast; other providers pass silently.
			if (provider.equals(LocationManager.GPS_PROVIDER))
				Toast.makeText(GeoActivity.this, "GPS enabled",
						Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onProviderDisabled(String provider) {
			if (provider.equals(LocationManager.GPS_PROVIDER))
				Toast.makeText(
						GeoActivity.this,
						"GPS disabled. Please, enable GPS for your location best determination",
						Toast.LENGTH_SHORT).show();
		}
	};

}
