/*
 * Keeps the rack markers in a list that the base overlay copies through size and createItem each
 * time populate runs, so every change to the list is followed by populate. A tap reads the marker
 * at the same index from that list.
 */
package no.quamera.bysykkel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.google.android.maps.ItemizedOverlay;

import java.util.ArrayList;
import java.util.List;

/**
 * The rack markers on the map, one per rack id, each in its own colour. Tapping one shows its
 * status and distance.
 */
public class RackOverlay extends ItemizedOverlay<RackMarker> {
	private List<RackMarker> markers = new ArrayList<RackMarker>();
	private Context context;

	public RackOverlay(Context context, Drawable defaultMarker) {
		super(boundCenterBottom(defaultMarker));
		this.context = context;
		populate();
	}

	/**
	 * A rack that is already on the map is not added again.
	 */
	public void addRack(Rack rack) {
		RackMarker marker = new RackMarker(rack, context);
		// RackMarker's equals decides this, so fetching the same racks a second time adds nothing.
		if (markers.contains(marker))
			return;
		boundCenterBottom(marker.getMarker());
		markers.add(marker);
		populate();
	}

	public void clear() {
		markers.clear();
		populate();
	}

	@Override
	protected RackMarker createItem(int i) {
		return markers.get(i);
	}

	@Override
	public int size() {
		return markers.size();
	}

	@Override
	protected boolean onTap(int index) {
		RackMarker marker = markers.get(index);
		Toast.makeText(context, marker.getInfo() + " (" + marker.rack.getFormattedDistance() + ")",
				Toast.LENGTH_LONG).show();
		return true;
	}
}
