/*
 * Drives BySykkelActivity through Robolectric against a local RackService, whose spanningRequests
 * counter tells each test how many rack fetches reached it. start points RackFetcher.BASE_URL at
 * that service, replaces the AsyncTask executor, builds the activity and idles the looper. Each
 * test therefore begins with the startup version check done and both overlays in place. Location
 * fixes, menu clicks and map moves are then fed in, and the looper is idled before checking racks,
 * the spinner, toasts, dialogs or started intents.
 */
package no.quamera.bysykkel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import racks.RackService;

/**
 * The app's jobs, run by Robolectric against the rack service stand-in. AsyncTasks run their
 * background part at once and post their result to the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class BySykkelActivityTest {
	/**
	 * Menu item ids clicked by the tests; they must match the ids the activity gives its options
	 * menu.
	 */
	private static final int ABOUT = 0, REFRESH = 1, SMS = 2, SHARE = 3;
	/**
	 * Static, so the server started for the first test serves the rest of the run; this class
	 * never stops it.
	 */
	private static RackService service;

	private ActivityController<BySykkelActivity> controller;
	private BySykkelActivity activity;
	private MapView map;
	private RackOverlay racks;

	@Before
	public void start() throws IOException {
		if (service == null)
			service = new RackService("stubs/racks.txt");
		// Reassigned before every test, which also undoes the closed-port URL that some tests
		// leave behind.
		RackFetcher.BASE_URL = service.getUrl();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable command) {
				command.run();
			}
		});
		controller = Robolectric.buildActivity(BySykkelActivity.class).setup();
		activity = controller.get();
		// Runs the result of the startup version check, so the upgrade dialog that the last two
		// tests inspect is already showing.
		idle();
		map = (MapView) activity.findViewById(R.id.mapView);
		// Index 1 assumes the activity adds MyLocationOverlay first and the rack overlay second,
		// as opensTheMapScreen checks.
		racks = (RackOverlay) map.getOverlays().get(1);
	}

	@After
	public void finish() {
		controller.pause().stop().destroy();
	}

	private static void idle() {
		// Runs every message already due on the main looper; delayed messages stay queued until
		// the looper clock advances.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void fix(double lat, double lon, long time, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(accuracy);
		location.setTime(time);
		// Kept equal to the millisecond time, e.g. 1000 ms gives 1,000,000,000 ns, so both
		// location clocks agree on a fix's age.
		location.setElapsedRealtimeNanos(time * 1000000);
		// Delivers the fix to the listeners registered with the LocationManager, MyLocationOverlay
		// among them, then idles so the activity's reactions run.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
	}

	private int spinner() {
		// The window's indeterminate progress spinner is the platform view with id
		// progress_circular in the decor view; its visibility shows whether a fetch is under way.
		int id = activity.getResources().getIdentifier("progress_circular", "id", "android");
		return activity.getWindow().getDecorView().findViewById(id).getVisibility();
	}

	/** Lets the movement timer run, handling what it posts at once, as the main thread would. */
	private static void runTimer() throws InterruptedException {
		// Fifteen 100 ms sleeps give about 1.5 s of real time; idling after each runs whatever the
		// timer has posted before the next sleep.
		for (int i = 0; i < 15; i++) {
			Thread.sleep(100);
			idle();
		}
	}

	private static String deadUrl() throws IOException {
		// Port 0 picks a free port, and closing the socket leaves nothing listening there, so
		// requests to this URL are refused.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return "http://127.0.0.1:" + socket.getLocalPort() + "/bysykkel?";
	}

	@Test
	public void opensTheMapScreen() {
		// 16 comes from the activity; MapView itself starts at zoom 1.
		assertEquals(16, map.getZoomLevel());
		assertTrue(map.getOverlays().get(0) instanceof MyLocationOverlay);
		assertEquals(0, racks.size());
		assertEquals(View.GONE, spinner());
	}

	@Test
	public void myLocationIsTheOverlaysFix() {
		assertNull(activity.getMyLocation());
		fix(59.9127, 10.746, 1000, 10);
		GeoPoint point = activity.getMyLocation();
		// MyLocationOverlay truncates degrees × 1E6: 59.9127 gives 59,912,700 and 10.746 gives
		// 10,746,000.
		assertEquals(59912700, point.getLatitudeE6());
		assertEquals(10746000, point.getLongitudeE6());
	}

	@Test
	public void aFixCentresTheMapAndShowsEachValidRackOnceInItsColour() {
		fix(59.9127, 10.746, 1000, 10);
		assertEquals(59912700, map.getMapCenter().getLatitudeE6());
		// Indexed by rack id - 1, so ids 1 and 2 must be green, 3 and 4 orange and 5 red; the size
		// check also requires exactly five markers.
		int[] colours = { R.drawable.green, R.drawable.green, R.drawable.orange, R.drawable.orange, R.drawable.red };
		assertEquals(colours.length, racks.size());
		for (int i = 0; i < racks.size(); i++) {
			RackMarker marker = racks.getItem(i);
			// Robolectric's drawable shadow records the resource the drawable was created from.
			assertEquals(colours[(int) marker.rack.id - 1], shadowOf(marker.getMarker()).getCreatedFromResId());
		}

		int requests = service.spanningRequests;
		shadowOf(activity).clickMenuItem(REFRESH);
		// Checked before idling: the spinner shows as soon as the refresh is clicked, and the
		// posted result hides it again.
		assertEquals(View.VISIBLE, spinner());
		idle();
		// The refresh made exactly one spanning request, and the refetched racks did not double
		// the count.
		assertEquals(requests + 1, service.spanningRequests);
		assertEquals(colours.length, racks.size());
		assertEquals(View.GONE, spinner());
	}

	@Test
	public void aFailedFetchLeavesTheMapAsItWas() throws IOException {
		fix(59.9127, 10.746, 1000, 10);
		// Refreshes now go to a closed port, so the fetch fails on connecting.
		RackFetcher.BASE_URL = deadUrl();
		shadowOf(activity).clickMenuItem(REFRESH);
		idle();
		// The five racks from the first fix stay, and the spinner is hidden even though the fetch
		// failed.
		assertEquals(5, racks.size());
		assertEquals(View.GONE, spinner());
	}

	@Test
	public void onlyABetterOrNewerFixFetchesAgain() {
		fix(59.9127, 10.746, 1000, 10);
		int requests = service.spanningRequests;
		// Times are in ms. This fix comes 19,000 after the first with the same 10 m accuracy and
		// must not fetch.
		fix(59.9132, 10.746, 20000, 10);
		assertEquals(requests, service.spanningRequests);
		// 5 m is better than the 10 m of the fixes so far, and this one must fetch.
		fix(59.9137, 10.746, 26000, 5);
		assertEquals(requests + 1, service.spanningRequests);
		// 20,001 after the previous fix and less accurate, yet it must fetch, so the age limit
		// relied on lies above 19,000 and at most 20,001.
		fix(59.9142, 10.746, 46001, 10);
		assertEquals(requests + 2, service.spanningRequests);
	}

	@Test
	public void connectAndParseJsonGivesNullForABadBody() throws IOException {
		// Echo server on a free port: it answers with the decoded query string, so each URL below
		// carries the JSON the fetcher parses.
		HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		echo.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8").getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		echo.start();
		String url = "http://127.0.0.1:" + echo.getAddress().getPort() + "/?";
		RackFetcher fetcher = new RackFetcher(activity);
		try {
			// A full rack object gives a list of one; the longitude key is spelled "longtitude",
			// matching RackService's output.
			assertEquals(1, fetcher.connectAndParseJson(url + URLEncoder.encode("{\"racks\":[{\"id\":7,\"description\":\"A\","
					+ "\"latitude\":59.9,\"longtitude\":10.7,\"readyBikes\":1,\"emptyLocks\":2,\"distance\":3}]}", "UTF-8")).size());
			// Valid JSON without "racks", a rack missing fields and non-JSON text all give null,
			// not an empty list or an exception.
			assertNull(fetcher.connectAndParseJson(url + URLEncoder.encode("{\"version\":2}", "UTF-8")));
			assertNull(fetcher.connectAndParseJson(url + URLEncoder.encode("{\"racks\":[{\"id\":7,\"description\":\"A\"}]}", "UTF-8")));
			assertNull(fetcher.connectAndParseJson(url + URLEncoder.encode("not json", "UTF-8")));
		} finally {
			echo.stop(0);
		}
	}

	@Test
	public void tappingARackShowsItsStatusAndDistance() {
		fix(59.9127, 10.746, 1000, 10);
		RackMarker marker = racks.getItem(0);
		// Called on the overlay directly, with no touch event; true means the tap was handled.
		assertTrue(racks.onTap(0));
		assertEquals(marker.getInfo() + " (" + marker.rack.getFormattedDistance() + ")", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void statusWordingAndDistanceFormat() {
		Rack rack = new Rack();
		rack.description = "Torget";
		rack.bikes = 1;
		rack.locks = 3;
		// A count of 1 is written "en" and 0 "ingen"; when both counts are 0, a single "ingen"
		// covers locks and bikes.
		assertEquals("Torget har 3 l\u00e5ser og en sykkel ledig.", new RackMarker(rack, activity).getInfo());
		rack.bikes = 0;
		rack.locks = 1;
		assertEquals("Torget har en l\u00e5s og ingen sykler ledig.", new RackMarker(rack, activity).getInfo());
		rack.bikes = 2;
		rack.locks = 0;
		assertEquals("Torget har ingen l\u00e5ser og 2 sykler ledig.", new RackMarker(rack, activity).getInfo());
		rack.bikes = 0;
		assertEquals("Torget har ingen l\u00e5ser eller sykler ledig.", new RackMarker(rack, activity).getInfo());
		rack.distance = 850;
		// 850 stays in whole metres, while 1534 becomes kilometres with one decimal, 1.5km.
		assertEquals("850m", rack.getFormattedDistance());
		rack.distance = 1534;
		assertEquals("1.5km", rack.getFormattedDistance());
	}

	@Test
	public void pauseClearsTheRacksAndResumeFetchesThemAgain() {
		fix(59.9127, 10.746, 1000, 10);
		controller.pause();
		// Pausing empties the overlay at once.
		assertEquals(0, racks.size());
		controller.resume();
		// Advances the looper clock by 200 ms, so anything resume posted with a delay up to that
		// also runs; idle alone would not run it.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals(5, racks.size());
	}

	@Test
	public void movingTheMapOverAQuarterOfItsSpanFetchesAgain() throws InterruptedException {
		fix(59.9127, 10.746, 1000, 10);
		int requests = service.spanningRequests;
		// A fifth of the longitude span is under the quarter named in the test and must not fetch;
		// half the span below must.
		map.getController().animateTo(new GeoPoint(59912700, 10746000 + map.getLongitudeSpan() / 5));
		runTimer();
		assertEquals(requests, service.spanningRequests);
		map.getController().animateTo(new GeoPoint(59912700, 10746000 + map.getLongitudeSpan() / 2));
		runTimer();
		// Only an increase is required, not an exact count.
		assertTrue(service.spanningRequests > requests);
	}

	@Test
	public void zoomButtonsZoomAndOnlyZoomingOutFetches() {
		fix(59.9127, 10.746, 1000, 10);
		int requests = service.spanningRequests;
		// Zooming in from 16 to 17 sends no request; zooming back out to 16 sends exactly one.
		activity.onZoom(true);
		idle();
		assertEquals(17, map.getZoomLevel());
		assertEquals(requests, service.spanningRequests);
		activity.onZoom(false);
		idle();
		assertEquals(16, map.getZoomLevel());
		assertEquals(requests + 1, service.spanningRequests);
		// The activity is also the zoom buttons' listener; the zoom controls' visibility follows
		// onVisibilityChanged.
		activity.onVisibilityChanged(true);
		assertEquals(View.VISIBLE, map.getZoomControls().getVisibility());
		activity.onVisibilityChanged(false);
		assertEquals(View.GONE, map.getZoomControls().getVisibility());
	}

	@Test
	public void aboutShowsTheAboutDialog() {
		shadowOf(activity).clickMenuItem(ABOUT);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.about), shadowOf((AlertDialog) dialog).getMessage().toString());
	}

	@Test
	public void smsOpensAMessageWithTheTip() {
		shadowOf(activity).clickMenuItem(SMS);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertEquals("sms:", intent.getDataString());
		// sms_body is the extra that messaging apps read as the draft text.
		assertEquals(activity.getString(R.string.smsPredefined), intent.getStringExtra("sms_body"));
	}

	@Test
	public void shareOpensAChooserForTheText() {
		shadowOf(activity).clickMenuItem(SHARE);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the actual send intent in EXTRA_INTENT.
		Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("Tips: Bysykkel for Android", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Bysykkel for Android"));
	}

	@Test
	public void anAdClickHidesTheAdAndThanksOnce() {
		View ad = activity.findViewById(R.id.ad);
		ad.performClick();
		// Checked after a pause and resume, so the hidden state must survive them; a second round
		// must add no toast.
		controller.pause().resume();
		assertEquals(View.GONE, ad.getVisibility());
		assertEquals(activity.getString(R.string.thank_you), ShadowToast.getTextOfLatestToast());
		controller.pause().resume();
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void aNewerVersionOffersTheMarket() {
		// Relies on the version check run in start: the service reports a version above the
		// installed versionCode, so the dialog is already up.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.upgrade), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.upgrade_text), shadowOf(dialog).getMessage().toString());
		assertEquals(activity.getString(R.string.upgrade_neg), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=no.quamera.bysykkel", intent.getDataString());
	}

	@Test
	public void noUpdateDialogWhenTheServiceIsDown() throws IOException {
		// The startup dialog is dismissed first, so isShowing below can only be true for a dialog
		// shown after resume; any check resume starts hits the closed port.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		RackFetcher.BASE_URL = deadUrl();
		controller.pause().resume();
		idle();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
