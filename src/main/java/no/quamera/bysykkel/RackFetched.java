package no.quamera.bysykkel;

/**
 * Wraps a single Rack in a public field set by the constructor.
 */
public class RackFetched {
	
	public Rack rack;

	public RackFetched(Rack rack) {
		super();
		this.rack = rack;
	}
	
}
