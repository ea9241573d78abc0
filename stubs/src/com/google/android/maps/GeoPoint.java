// Stand-in for the Google Maps API v1 add-on (closed, not served): only what the app calls.
package com.google.android.maps;

/**
 * A point on the map in microdegrees.
 */
public class GeoPoint {
	/**
	 * Compares by identity, unlike the Maps API GeoPoint, whose equals compares coordinates.
	 */
	private final int latitudeE6, longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
