/*
 * Holds one rack's position, distance, free bikes and empty locks, with identity by id only.
 */
package no.quamera.bysykkel;

public class Rack {
	public double latitude, longtitude, distance;
	public int bikes;
	public int locks;
	public long id;
	
	public String description;
	
	public String getFormattedDistance() {
		// 850 gives "850m"; 1234 gives "1.2km".
		return distance < 1000 ? String.format("%.0fm", distance) : String.format("%.1fkm", distance / 1000);
	}

	public boolean isValid() {
		boolean empty = false;
		// A zero id, latitude or longtitude makes the rack invalid.
		empty |= (id == 0);
		empty |= (latitude == 0);
		empty |= (longtitude == 0);
		return !empty;
	}
	
	public boolean equals(Object obj) {
		if (!(obj instanceof Rack))
			return false;
		Rack other = (Rack)obj;
		return other.id == id;
	}
}
