/*
 * Stand-in for the Google Maps add-on's MapActivity: a plain Activity that hosts a MapView.
 * Subclasses must say whether they display a route, as with the real add-on.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
