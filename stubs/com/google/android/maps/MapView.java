/*
 * Stand-in for the old Google Maps add-on (com.google.android.maps), which no registry serves: a
 * plain view without tiles that keeps centre, zoom, satellite flag and overlays, draws the
 * overlays' markers, hands touches and taps to them and converts points and pixels.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the centre, zoom, satellite flag and overlays, paints a flat colour under the overlays,
 * and turns a press and release less than 10 pixels apart into onTap calls from the top overlay
 * down until one returns true.
 */
public class MapView extends View {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private boolean satellite;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private ZoomControls zoomControls;
	private float downX, downY;

	private final Projection projection = new Projection() {
		// Microdegrees per pixel: the whole 360 degrees span 256 pixels at zoom 0.
		private double scale() {
			return 360e6 / (256.0 * (1 << zoom));
		}

		public Point toPixels(GeoPoint in, Point out) {
			if (out == null)
				out = new Point();
			// This stub maps latitude linearly to pixels, while the add-on's Mercator projection
			// stretches it away from the equator.
			out.x = getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - center.getLongitudeE6()) / scale());
			out.y = getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - center.getLatitudeE6()) / scale());
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			return new GeoPoint(center.getLatitudeE6() - (int) Math.round((y - getHeight() / 2) * scale()),
					center.getLongitudeE6() + (int) Math.round((x - getWidth() / 2) * scale()));
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public MapController getController() {
		return controller;
	}

	public View getZoomControls() {
		if (zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
			zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					controller.setZoom(zoom + 1);
				}
			});
			zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					controller.setZoom(zoom - 1);
				}
			});
		}
		return zoomControls;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(60, 80, 60) : Color.rgb(230, 226, 214));
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(event, this)) {
				invalidate();
				return true;
			}
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP
				&& Math.abs(event.getX() - downX) < 10 && Math.abs(event.getY() - downY) < 10) {
			GeoPoint point = projection.fromPixels((int) event.getX(), (int) event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(point, this))
					break;
			}
			invalidate();
		}
		return true;
	}
}
