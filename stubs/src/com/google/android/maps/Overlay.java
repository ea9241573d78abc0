// Stand-in for the Google Maps API v1 add-on (closed, not served): only what the app calls.
package com.google.android.maps;

/**
 * Something laid on the map. This stand-in draws nothing.
 */
public abstract class Overlay {
}
