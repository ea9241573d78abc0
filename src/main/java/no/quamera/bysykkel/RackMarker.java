/*
 * Places one Rack on the map at its coordinates, picks a coloured marker from its bike and lock
 * counts, and builds a Norwegian status sentence for it.
 */
package no.quamera.bysykkel;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class RackMarker extends OverlayItem {
	
	public Rack rack;
	private Context context;

	public RackMarker(Rack rack, Context context) {
		super(new GeoPoint((int)(rack.latitude * 1E6),
				(int)(rack.longtitude * 1E6)), "", "");
		this.rack = rack;
		this.context = context;
		
		// Red when both counts are zero, orange when exactly one is zero, green otherwise; the
		// drawable goes into the inherited mMarker returned by getMarker.
		boolean either0 = rack.locks == 0 || rack.bikes == 0;
		boolean both0 = rack.locks == 0 && rack.bikes == 0;
	    mMarker = null;
		if (both0)
		    mMarker = context.getResources().getDrawable(R.drawable.red);
		else
			if (either0)
				mMarker = context.getResources().getDrawable(R.drawable.orange);
			else
				mMarker = context.getResources().getDrawable(R.drawable.green);
		
	}
	
	@Override
	public String getTitle() {
		return rack.description;
	}
	
	public String getInfo() {
		String info = rack.description + " har ";
		// With 3 bikes and 1 lock the text ends "har en lås og 3 sykler ledig."; with both counts
		// zero the words are joined with "eller", giving "ingen låser eller sykler ledig."
		String bike = rack.bikes == 0 && rack.locks == 0 ? "sykler" : (rack.bikes == 0 ? "ingen sykler"
				: (rack.bikes == 1 ? "en sykkel" : rack.bikes + " sykler"));
		String lock = rack.locks == 0 ? "ingen l\u00e5ser" : (rack.locks == 1 ? "en l\u00e5s" : rack.locks
				+ " l\u00e5ser");
		if (rack.locks == 0 && rack.bikes == 0)
			info += lock + " eller " + bike + " ledig.";
		else
			info += lock + " og " + bike + " ledig.";
		return info;
	}
	
	/**
	 * Markers are equal when their racks have the same id.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof RackMarker))
			return false;
		RackMarker other = (RackMarker)obj;
		return other.rack.equals(this.rack);
	}

	public Drawable getMarker() {
		return mMarker;
	}
}
