// Stand-in for the Google Maps API v1 add-on (closed, not served): only what the app calls.
package com.google.android.maps;

/**
 * Moves and zooms a MapView, at once.
 */
public class MapController {
	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public void animateTo(GeoPoint point) {
		map.center = point;
		map.invalidate();
	}

	public int setZoom(int zoomLevel) {
		map.zoom = Math.max(1, Math.min(MapView.MAX_ZOOM, zoomLevel));
		map.invalidate();
		return map.zoom;
	}

	public boolean zoomIn() {
		int before = map.zoom;
		return setZoom(before + 1) != before;
	}

	public boolean zoomOut() {
		int before = map.zoom;
		return setZoom(before - 1) != before;
	}
}
