package ua.renlalix.deepmemo.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import ua.renlalix.deepmemo.model.Coordinates;

/**
 * Keeps the latest location fix for the whole app.
 */
public class LocationUtils {
    private static final String TAG = "LocationUtils";

    private static final long MIN_TIME = 60 * 1000L;
    private static final float MIN_DISTANCE = 50;

    private static LocationUtils sInstance;

    private final Context mContext;
    private final LocationManager mLocationManager;
    /**
     * The live fix; isChanged stays false until a location has been received.
     */
    private final Coordinates mCoordinates = new Coordinates();

    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            setLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private LocationUtils(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized LocationUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LocationUtils(context.getApplicationContext());
        }
        return sInstance;
    }

    private void setLocation(Location location) {
        mCoordinates.setLatitude(location.getLatitude());
        mCoordinates.setLongtitude(location.getLongitude());
        mCoordinates.setAccuracy(location.getAccuracy());
        mCoordinates.setChanged(true);
    }

    /**
     * Listens to the network provider, and to GPS as well when useGps is true. A call replaces the
     * previous listening, so passing false stops GPS. The last known fix is taken at once.
     */
    public void requestLocationUpdates(boolean useGps) {
        mLocationManager.removeUpdates(mListener);
        requestProvider(LocationManager.NETWORK_PROVIDER);
        if (useGps) {
            requestProvider(LocationManager.GPS_PROVIDER);
        }
    }

    /**
     * A provider the device lacks or the app may not use is skipped.
     */
    private void requestProvider(String provider) {
        try {
            Location last = mLocationManager.getLastKnownLocation(provider);
            if (last != null && !mCoordinates.isChanged()) {
                setLocation(last);
            }
            mLocationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, mListener);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "No provider " + provider);
        } catch (SecurityException e) {
            Log.w(TAG, "No permission for " + provider);
        }
    }

    /**
     * Stops all location updates.
     */
    public void exit() {
        mLocationManager.removeUpdates(mListener);
    }

    /**
     * The live fix, never null; check isChanged before using it.
     */
    public Coordinates getCoordinates() {
        return mCoordinates;
    }

    /**
     * A copy of the current fix, or null when there is none yet. The address is looked up with
     * the geocoder when resolveAddress is set; defaultAddress is used otherwise or when the lookup
     * finds nothing.
     */
    public Coordinates getCurrentCoordinates(boolean resolveAddress, String defaultAddress) {
        if (!mCoordinates.isChanged()) {
            return null;
        }
        Coordinates res = new Coordinates();
        res.setLatitude(mCoordinates.getLatitude());
        res.setLongtitude(mCoordinates.getLongtitude());
        res.setAccuracy(mCoordinates.getAccuracy());
        res.setChanged(true);
        res.setAddress(defaultAddress);

        if (resolveAddress && Geocoder.isPresent()) {
            try {
                List<Address> addresses = new Geocoder(mContext).getFromLocation(
                        res.getLatitude(), res.getLongtitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    StringBuilder text = new StringBuilder();
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        if (i > 0)
                            text.append(", ");
                        text.append(address.getAddressLine(i));
                    }
                    if (text.length() > 0)
                        res.setAddress(text.toString());
                }
            } catch (IOException e) {
                Log.w(TAG, "Geocoder failed", e);
            }
        }
        return res;
    }
}
