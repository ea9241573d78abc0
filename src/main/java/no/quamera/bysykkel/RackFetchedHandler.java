package no.quamera.bysykkel;

import java.util.List;

/**
 * Receives a fetched rack list, or null when the fetch failed.
 */
public interface RackFetchedHandler {
	void racksFetched(List<Rack> rackList);

}
