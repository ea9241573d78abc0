// Stand-in for the Google Maps API v1 add-on (closed, not served): only what the app calls.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ZoomButtonsController;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

/**
 * A Mercator map of 256 * 2^zoom pixels around the world. It draws no tiles: it keeps the centre,
 * the zoom and the overlays, and its spans follow from the zoom and the view's size.
 */
public class MapView extends View {
	static final int MAX_ZOOM = 21;

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private ZoomButtonsController zoomButtonsController;
	private ZoomControls zoomControls;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	/**
	 * The longitude span of the view's width, in microdegrees.
	 */
	public int getLongitudeSpan() {
		return (int) (getWidth() * 360E6 / worldSize());
	}

	/**
	 * The latitude span of the view's height, in microdegrees.
	 */
	public int getLatitudeSpan() {
		double y = worldSize() / 2 - Math.log(Math.tan(Math.PI / 4 + Math.toRadians(center.getLatitudeE6() / 1E6) / 2))
				* worldSize() / (2 * Math.PI);
		return (int) ((latitude(y - getHeight() / 2.0) - latitude(y + getHeight() / 2.0)) * 1E6);
	}

	private double worldSize() {
		return 256.0 * (1 << zoom);
	}

	private double latitude(double y) {
		return Math.toDegrees(2 * Math.atan(Math.exp((worldSize() / 2 - y) * 2 * Math.PI / worldSize())) - Math.PI / 2);
	}

	/**
	 * The zoom buttons are the ZoomButtonsController's; this stand-in shows them on no touch.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public ZoomButtonsController getZoomButtonsController() {
		if (zoomButtonsController == null) {
			zoomButtonsController = new ZoomButtonsController(this);
		}
		return zoomButtonsController;
	}

	public View getZoomControls() {
		if (zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
		}
		return zoomControls;
	}
}
