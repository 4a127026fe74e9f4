/*
 * Stand-in for the old Google Maps add-on (com.google.android.maps): a marked point with title
 * and snippet.
 */
package com.google.android.maps;

public class OverlayItem {
	private final GeoPoint point;
	private final String title, snippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}
}
