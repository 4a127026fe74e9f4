/*
 * Stand-in for the old Google Maps add-on (com.google.android.maps), which no registry serves:
 * only the members this app calls. An Activity that hosts a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
