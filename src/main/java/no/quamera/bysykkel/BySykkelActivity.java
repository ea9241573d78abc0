/*
 * Shows a map of bike racks around the visible area and the user's position, and refetches them
 * when a better location fix arrives, the map moves far enough, the user zooms out or the user
 * picks refresh. onResume registers the location listeners and starts two loops. One is a Runnable
 * that retries the first fetch every 200 ms until the map has usable spans. The other is a
 * one-second timer that compares the map center with lastCenter. onPause stops both. fetchRacks
 * sets lastCenter, cancels any running RackFetcher and starts a new one, whose result comes back
 * through racksFetched; that adds racks to the overlay and clears noBikes.
 */
package no.quamera.bysykkel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;
import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is itself the location listener, the fetch callback target and the zoom listener,
 * so all three kinds of events land in the methods below.
 */
public class BySykkelActivity extends MapActivity implements LocationListener, RackFetchedHandler, ZoomButtonsController.OnZoomListener {
	public static final String LOGTAG =  "BySykkel";

	private static final int ABOUT = 0;
	private static final int REFRESH = 1;
	private static final int SMS = 2;
	private static final int SHARE = 3;
	
	private AlertDialog aboutDialog;
	
	/**
	 * Set by the ad click listener and read in the next onResume, where a click hides the ad and
	 * shows a thank-you toast.
	 */
	private boolean adClicked = false;
	
	private MyLocationOverlay mLocationOverLay;
	private RackOverlay rackOverlay;

	private LocationManager loc;
	private MapView map;
	private AdView ad;

	private MapController mapController;

	/**
	 * Best fix kept so far; onLocationChanged replaces it only with a more accurate fix or one
	 * more than 20 s newer.
	 */
	private Location lastLocation;

	/**
	 * True until a fetch returns a non-null list; the delayed fetcher keeps retrying only while it
	 * is true.
	 */
	private boolean noBikes = true;

	/**
	 * Map center at the last fetch attempt; the timer measures map movement from this point.
	 */
	private GeoPoint lastCenter = null;
	private Timer timer = new Timer();
	private TimerTask updateTimer;

	/**
	 * Running fetch task, or null when none is pending; a new fetch cancels it first.
	 */
	private RackFetcher fetcher = null;
	/**
	 * Converts degrees to the microdegree integers GeoPoint uses, e.g. 59.91 degrees becomes
	 * 59910000.
	 */
	private static final double E6 = 1E6;

	private static final int TIMER_INTERVAL = 1000; // What time interval the timer reacts to new events on, in ms
	private static final double MOVEMENT_THRESHOLD = 0.25; // Minimum map movement, relative to the visible span, before nearby racks are refetched

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The progress feature must be requested before setContentView, or the window rejects it;
		// showSpinner and hideSpinner rely on it.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.main);
		hideSpinner();
		
		map = (MapView ) this.findViewById(R.id.mapView);
		map.setBuiltInZoomControls(true);
		mapController = map.getController();
		mapController.setZoom(16);

		mLocationOverLay = new MyLocationOverlay(this, map);
		map.getOverlays().add(mLocationOverLay);
		// Setting this listener replaces the default zoom handling, so onZoom has to apply the
		// zoom itself.
		map.getZoomButtonsController().setOnZoomListener(this);
		
		ad = (AdView)findViewById(R.id.ad);
		AdManager.setTestDevices( new String[] {
                "186006E626C9FEB0B5A177C1FAC80DE2",  // Test phone
                });
		ad.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				adClicked = true;
				FlurryAgent.onEvent("Ad clicked");
			}
		});;
		
		// Added after the location overlay, so the rack markers are drawn on top of the position
		// marker.
		rackOverlay = new RackOverlay(this, this.getResources().getDrawable(
				android.R.drawable.ic_menu_mylocation));
		map.getOverlays().add(rackOverlay);

		aboutDialog = new AlertDialog.Builder(this).create();
		aboutDialog.setTitle(getResources().getString(R.string.about_title));
		aboutDialog.setMessage(getResources().getString(R.string.about));


    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	
	
	
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// A click since the last resume turns the ad off: it is hidden and its refresh interval is
		// pushed to the maximum.
		if (adClicked) {
			ad.setVisibility(View.GONE);
			ad.setRequestInterval(Integer.MAX_VALUE);
			Toast.makeText(this, getResources().getString(R.string.thank_you), Toast.LENGTH_SHORT).show();
		}
		adClicked = false;

		loc = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		List<String> allProviders = loc.getAllProviders();
		// Every provider feeds onLocationChanged at most every 5 s or 20 m, and that method
		// decides which fix is kept.
		for (String prov : allProviders) {
			loc.requestLocationUpdates(prov, 5000, 20, this);
		}

		mLocationOverLay.enableMyLocation();
		mLocationOverLay.enableCompass();
		
		noBikes = true;
		delayedHandler = new Handler();
		delayedFetcher = new Runnable() {
			public void run() {
				// Before layout the map can report a zero latitude span or a near-whole-world
				// longitude span, which fetchRacks cannot use, so the check is retried every 200
				// ms. Once it passes, fetchRacks runs and the runnable is not posted again.
				if (noBikes && map.getLatitudeSpan() > 0 && map.getLongitudeSpan() < 359000000) {
					fetchRacks(); 
				} else {
					if (noBikes)
						delayedHandler.postDelayed(delayedFetcher, 200);
				}
			}
		};
		delayedHandler.postDelayed(delayedFetcher, 200);
		
		// A fresh Timer is needed because onPause cancels the old one, and a cancelled Timer
		// accepts no new tasks.
		timer = new Timer();
		updateTimer = new TimerTask() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				// The timer posts this to the UI thread, which also moves the map and sets
				// lastCenter. On the first run there is no reference center yet, so the movement
				// is zero.
				if (lastCenter == null) {
					lastCenter = map.getMapCenter();
				}
				// Movement is summed as fractions of the visible span. For example, a 300000
				// microdegree longitude shift in a 1200000 span gives 0.25, and adding 0.1 from
				// latitude gives 0.35, which is above 0.25, so racks are refetched.
				double absY = (lastCenter.getLatitudeE6()-map.getMapCenter().getLatitudeE6());
				double absX = (lastCenter.getLongitudeE6()-map.getMapCenter().getLongitudeE6());
				// The square root of the square is the absolute value, so movement in either
				// direction counts the same.
				double relAbsX = Math.sqrt(Math.pow(absX / map.getLongitudeSpan(), 2.0));
				double relAbsY = Math.sqrt(Math.pow(absY / map.getLatitudeSpan(), 2.0));

				// If map has moved significantly, refetch nearby racks
				if (relAbsX + relAbsY > MOVEMENT_THRESHOLD) {
					Log.d(LOGTAG, "Movement was: "+(relAbsX+relAbsY)+" > threshold ("+MOVEMENT_THRESHOLD+"), fetching racks on ui thread.");
					// fetchRacks touches views and starts an AsyncTask, so it has to run on the UI
					// thread, as this check does.
					fetchRacks();
				}	
			}
		};
		// The timer thread only hands updateTimer to the UI thread, so the map reads and
		// fetchRacks run there.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(updateTimer);
			}
		}, TIMER_INTERVAL, TIMER_INTERVAL); // Once per second
		new UpdateletHelper(this).execute();
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// The rack overlay and lastLocation are cleared, so after resuming the map starts empty
		// and the first fix recenters it.
		loc.removeUpdates(this);
		mLocationOverLay.disableMyLocation();
		mLocationOverLay.disableCompass();
		rackOverlay.clear();

		lastLocation  = null;
		// Stop the map movement timer and the delayed fetcher; onResume starts both again.
		timer.cancel();
		delayedHandler.removeCallbacks(delayedFetcher);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids are the constants that onOptionsItemSelected switches on.
		menu.add(Menu.NONE, REFRESH, 1, getString(R.string.refresh)).setIcon(R.drawable.ic_menu_refresh);
		menu.add(Menu.NONE, ABOUT, 1, getString(R.string.about_title)).setIcon(android.R.drawable.ic_dialog_info);
		menu.add(Menu.NONE, SMS, 1, getString(R.string.sms_button)).setIcon(android.R.drawable.ic_menu_send);
		menu.add(Menu.NONE, SHARE, 1, getString(R.string.share_button)).setIcon(android.R.drawable.ic_menu_share);
		
	    return true;

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
		case ABOUT:
			aboutDialog.show();
			FlurryAgent.onEvent("Options:Show about");
			break;
		case REFRESH:
			fetchRacks();
			FlurryAgent.onEvent("Options:Manual refresh");
			break;
		case SMS:
			// The empty address leaves the recipient for the user to fill in; only the body is
			// prefilled.
			Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
			smsIntent.putExtra("address", "");
			smsIntent.putExtra("sms_body",getString(R.string.smsPredefined));
			startActivity(smsIntent);
			FlurryAgent.onEvent("Options:SMS");
			break;
		case SHARE:
			FlurryAgent.onEvent("Options:Share");
			// The HTML share text is converted with Html.fromHtml, and the chooser lets the user
			// pick the app that sends it.
			Intent intent = new Intent( android.content.Intent.ACTION_SEND, Uri.parse("mailto://"));
			intent.setType("text/html");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(getString(R.string.sharePredefined)));
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Tips: Bysykkel for Android");
			startActivity(Intent.createChooser(intent, "Velg applikasjon"));
			
			break;
		}
		
		// Returns true for any item, including ids not handled above.
		return true;
	}

	public void onLocationChanged(Location location) {
		// An accuracy of 0 means the fix carries no accuracy, so it cannot be ranked and is
		// dropped.
		if (location == null || location.getAccuracy() == 0) {
			return;
		} 

		if (lastLocation == null) {
			// Define this as the first location, center here

			GeoPoint gp = new GeoPoint((int) (location.getLatitude() * E6),
					(int) (location.getLongitude() * E6));
			centerLocation(gp);
			lastLocation = location;
		} else {
			// Only do anything if the location is better
			if (location.getAccuracy() > 0 && location.getAccuracy() < lastLocation.getAccuracy()) {
				lastLocation = location;
			} else {
				// Or if there has passed long enough since last location
				long deltaTime = location.getTime() - lastLocation.getTime();
				// Check we've passed twenty seconds minimum
				if (deltaTime > 20000) {
					lastLocation = location;
				} else {
					return;
				}
			}
		}

		// Reached only when lastLocation has just changed, so each accepted fix triggers one fetch
		// with the new position.
		fetchRacks();
	}
	public void onProviderDisabled(String provider) {
	}
	public void onProviderEnabled(String provider) {
	}
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	public GeoPoint getMyLocation() {
		return mLocationOverLay.getMyLocation();
	}

	private Runnable delayedFetcher;
	private Handler delayedHandler;

	private synchronized void fetchRacks() {
		
		// Set before the checks below, so the timer measures from here even when the fetch is
		// skipped.
		lastCenter = map.getMapCenter();
		
		// The map center geopoint, and the width / height spane of the requested area
		int[] pars = new int[] { map.getMapCenter().getLatitudeE6(),
				map.getMapCenter().getLongitudeE6(), map.getLatitudeSpan(),
				map.getLongitudeSpan(), (int) (lastLocation!=null?lastLocation.getLatitude()*E6:map.getMapCenter().getLatitudeE6()),
						(int) (lastLocation!=null?lastLocation.getLongitude()*E6:map.getMapCenter().getLongitudeE6())};

		// This is really crude input checking, haha.
		for (int n : pars) {
			// Any zero, such as a zero span before layout, skips the request entirely.
			if (n == 0) {
				return;
			}
		}
		
		 if (fetcher != null) {
			 Log.d(LOGTAG, "Cancelling previous request");
			 // A cancelled AsyncTask does not reach onPostExecute, so only the newest request
			 // calls racksFetched.
			 fetcher.cancel(true);
		}
		 showSpinner();
		Log.d(LOGTAG, "Fetch racks");
		startFetch = System.currentTimeMillis();
		fetcher = (RackFetcher) new RackFetcher(this).execute(pars);
	}

	private long startFetch = 0L;
	public void racksFetched(List<Rack> racks) {
		HashMap<String, String> pars = new HashMap<String, String>();
		// Round by 250
		pars.put("responseTime", "" + ((System.currentTimeMillis() - startFetch) / 250 * 250) );
		FlurryAgent.onEvent("racksFetched", pars);
		// A null list means the request failed; the overlay keeps its racks and noBikes stays
		// true, but the task reference and the spinner are still cleared.
		if (racks != null) {
			for (Rack r : racks) {
				rackOverlay.addRack(r);
			}
			if (noBikes)
				noBikes = false;
			map.invalidate();
		}
		fetcher = null;
		hideSpinner();
	}
	private void centerLocation(GeoPoint centerGeoPoint) {
		mapController.animateTo(centerGeoPoint);
	}
	
	private void showSpinner() {
		setProgressBarIndeterminate(true);
		setProgressBarIndeterminateVisibility(true);
	}
	private void hideSpinner() {
		setProgressBarIndeterminate(false);
		setProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		// Keeps the map's own zoom controls in step with the zoom buttons controller's visibility.
		map.getZoomControls().setVisibility(visible?View.VISIBLE:View.GONE);
	}

	@Override
	public void onZoom(boolean zoomIn) {
		if (zoomIn)
			mapController.zoomIn();
		else
			mapController.zoomOut();
		// Zooming out widens the visible span, so only that direction fetches; zooming in fetches
		// nothing here.
		if (!zoomIn) {
			fetchRacks();
		}
	}
			
}
