/*
 * A launcher rather than a test of behaviour. It starts RackService and hands its URL over through
 * the bysykkel.url system property, since nothing here assigns RackFetcher.BASE_URL. It then
 * builds the activity, feeds one GPS fix stamped with the wall-clock time, and idles the looper
 * for about three seconds so the version check and rack fetch can finish. Activity and service are
 * shut down only after printing.
 */
package no.quamera.bysykkel;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import racks.RackService;

/**
 * Starts the app with Robolectric as its host: the rack service stand-in on 127.0.0.1, then
 * BySykkelActivity with one location fix at -Dlat, -Dlon (degrees). Prints the app's log, the
 * dialog it shows and the status of each rack on the map. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		// Robolectric's log shadow then writes every Log call, the FlurryAgent ones included, to
		// standard output.
		ShadowLog.stream = System.out;
		RackService service = new RackService("stubs/racks.txt");
		// Set before the activity is built, so the value is already there whenever the activity
		// reads it.
		System.setProperty("bysykkel.url", service.getUrl());
		ActivityController<BySykkelActivity> controller = Robolectric.buildActivity(BySykkelActivity.class).setup();
		BySykkelActivity activity = controller.get();

		Location location = new Location(LocationManager.GPS_PROVIDER);
		// Defaults of 59.9127 and 10.746 apply when -Dlat or -Dlon is not given.
		location.setLatitude(Double.parseDouble(System.getProperty("lat", "59.9127")));
		location.setLongitude(Double.parseDouble(System.getProperty("lon", "10.746")));
		location.setAccuracy(10);
		// Wall-clock time, unlike the small fixed times of the tests; no elapsed-realtime value is
		// set.
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// The AsyncTask executor is not overridden here as in BySykkelActivityTest, so thirty
		// rounds of 100 ms sleep plus idle give background results time to arrive.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when the run never showed an alert dialog.
		if (dialog != null && dialog.isShowing())
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		// Index 1 is the rack overlay, as in BySykkelActivityTest.
		RackOverlay racks = (RackOverlay) ((MapView) activity.findViewById(R.id.mapView)).getOverlays().get(1);
		System.out.println(racks.size() + " racks on the map:");
		for (int i = 0; i < racks.size(); i++)
			System.out.println(racks.getItem(i).getInfo() + " (" + racks.getItem(i).rack.getFormattedDistance() + ")");
		controller.pause().stop().destroy();
		service.stop();
	}
}
