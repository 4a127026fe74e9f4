/*
 * Stand-in for the old Google Maps add-on (com.google.android.maps): converts between points and
 * the map view's pixels; each method is the other's inverse.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
