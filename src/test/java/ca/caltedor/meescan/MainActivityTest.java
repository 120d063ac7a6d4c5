/*
 * Drives MainActivity's checkout and curbside tabs under Robolectric, against the stub server,
 * after signing the patron in directly through LibrarySession. Time on the main looper moves only
 * when the idle helper advances it, so the tests can place replies exactly around the 250 ms panel
 * changes and the 5000 ms gap between status polls. open builds a new activity each time, and
 * several tests destroy it while replies are still pending, to check that late replies still
 * update the session. Holding the monitor of TestSupport.server keeps the stub's replies back
 * until the block ends.
 */
package ca.caltedor.meescan;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ca.caltedor.meescan.c84095008.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private LibrarySession session;
	/**
	 * Kept so that tests can pause, stop and destroy the activity while requests are still in
	 * flight.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		session = TestSupport.reset();
	}

	@Test
	public void checkoutTabChecksOutAndFinishes() {
		signIn();
		open();
		ListView list = activity.findViewById(R.id.item_list);
		checkOut("31000003");
		TestSupport.await(() -> list.getAdapter().getCount() == 1);
		assertEquals("Popular item: it cannot be renewed.", ShadowToast.getTextOfLatestToast());
		assertEquals("Dune", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		checkOut("39999999");
		TestSupport.await(() -> dialog() != null);
		assertEquals("Unknown item: 39999999 (404)", dialog());
		press();
		click(R.id.finish_session);
		TestSupport.await(() -> dialog() != null);
		assertEquals("1 item checked out\n\nA receipt was sent to ada@example.org.", dialog());
		press();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void curbsideRequestFollowsLibraryUntilClosed() {
		signIn();
		session.setPatronCurbsideEmail("curb@example.org");
		open();
		v(R.id.tab_curbside).performClick();
		assertTrue(shown(R.id.loading));
		assertFalse(shown(R.id.startView));
		TestSupport.await(() -> shown(R.id.startView));
		assertFalse(shown(R.id.loading));
		click(R.id.getStarted);
		idle(250);
		assertTrue(shown(R.id.requestView));
		assertFalse(shown(R.id.startView));
		assertEquals("curb@example.org", text(R.id.emailEdit));
		assertEquals("514-555-0111", text(R.id.phoneEdit));
		// The button stays disabled until instructions are typed; submit types them and checks
		// that the button is then enabled.
		assertFalse(v(R.id.requestPickup).isEnabled());
		submit();
		TestSupport.await(() -> shown(R.id.statusView));
		idle(250);
		assertFalse(shown(R.id.requestView));
		assertEquals(on(), colour(R.id.statusReceivedTitle));
		assertEquals(off(), colour(R.id.statusInProgressTitle));
		JSONObject polled = TestSupport.server.lastParams("activePickupRequest");
		TestSupport.server.advancePickup("CALT", "21000001");
		// The slide, and with it the poll's timer, may end while the reply is awaited.
		idle(4700);
		// Getting the same recorded object back means no new poll was sent within 4700 ms; the
		// next 300 ms reach 5000 ms, and that poll brings the advanced stage.
		assertSame(polled, TestSupport.server.lastParams("activePickupRequest"));
		idle(300);
		TestSupport.await(() -> colour(R.id.statusInProgressTitle) == on());
		assertEquals(off(), colour(R.id.statusInDeliveryTitle));
		// Each later stage needs one server advance and one 5000 ms poll before its title lights
		// up.
		for (int id : new int[] {R.id.statusInDeliveryTitle, R.id.statusCompletedTitle}) {
			TestSupport.server.advancePickup("CALT", "21000001");
			idle(5000);
			TestSupport.await(() -> colour(id) == on());
		}
		assertTrue(shown(R.id.closeRequest));
		assertFalse(shown(R.id.cancelRequest));
		click(R.id.closeRequest);
		TestSupport.await(() -> shown(R.id.startView));
		idle(250);
		assertFalse(shown(R.id.statusView));
		// Closing a completed request sends cancel "0", while the cancel button sends "1".
		assertEquals("0", TestSupport.server.lastParams("closeActivePickupRequest").optString("cancel"));
		polled = TestSupport.server.lastParams("activePickupRequest");
		// Six seconds with the same recorded poll show that polling stopped once the request
		// closed.
		idle(6000);
		assertSame(polled, TestSupport.server.lastParams("activePickupRequest"));
	}

	@Test
	public void curbsideCancelAsksThenSlidesBack() {
		signIn();
		open();
		request();
		click(R.id.cancelRequest);
		assertEquals("Cancel your pickup request?", dialog());
		press();
		TestSupport.await(() -> shown(R.id.startView));
		idle(250);
		assertFalse(shown(R.id.statusView));
		assertEquals("1", TestSupport.server.lastParams("closeActivePickupRequest").optString("cancel"));
	}

	@Test
	public void curbsideRefusedRequestShowsErrorAndKeepsForm() throws Exception {
		signIn();
		open();
		TestSupport.server.library("CALT").getJSONArray("branches").getJSONObject(0).put("curbside_pickup", false);
		click(R.id.tab_curbside);
		TestSupport.await(() -> shown(R.id.startView));
		click(R.id.getStarted);
		idle(250);
		submit();
		TestSupport.await(() -> dialog() != null);
		assertEquals("Curbside pickup is not offered at this branch. (400)", dialog());
		assertTrue(shown(R.id.requestView));
		assertTrue(shown(R.id.requestPickup));
		assertFalse(shown(R.id.statusView));
		assertEquals("Blue car by the door", text(R.id.instructionsEdit));
	}

	@Test
	public void itemsReceivedClosesRequest() {
		signIn();
		open();
		request();
		click(R.id.itemsReceived);
		press();
		TestSupport.await(() -> shown(R.id.startView));
		idle(250);
		assertFalse(shown(R.id.statusView));
		assertEquals("0", TestSupport.server.lastParams("closeActivePickupRequest").optString("cancel"));
	}

	@Test
	public void itemsReceivedAsksToCheckOut() throws Exception {
		TestSupport.server.library("CALT").getJSONObject("library_parameters")
				.put("curbside_pickup_ask_patrons_to_checkout", 1);
		signIn();
		open();
		request();
		click(R.id.itemsReceived);
		press();
		TestSupport.await(() -> shown(R.id.checkout_panel));
		assertFalse(shown(R.id.curbside_container));
		assertEquals("Please scan your items to check them out.", dialog());
		assertEquals("0", TestSupport.server.lastParams("closeActivePickupRequest").optString("cancel"));
	}

	@Test
	public void locationTrackedOnlyWhileRequestActive() {
		TestSupport.allowLocation();
		signIn();
		open();
		request();
		fix(45.5017);
		assertEquals(45.5017, MeescanApplication.instance.lastLocation.getLatitude(), 1e-9);
		idle(5000);
		// The poll's reply lands too, so that it cannot follow the cancel.
		TestSupport.await(() -> "45.5017".equals(TestSupport.server.lastParams("activePickupRequest").optString("latitude"))
				&& session.curbsideStatus == 0);
		assertEquals("-73.5673", TestSupport.server.lastParams("activePickupRequest").optString("longitude"));
		click(R.id.cancelRequest);
		press();
		TestSupport.await(() -> shown(R.id.startView));
		fix(45.6);
		assertEquals(45.5017, MeescanApplication.instance.lastLocation.getLatitude(), 1e-9);
		request();
		// A new request sends the last kept fix, 45.5017, because the fix at 45.6 was dropped.
		assertEquals("45.5017", TestSupport.server.lastParams("newPickupRequest").optString("latitude"));
		fix(45.7);
		assertEquals(45.7, MeescanApplication.instance.lastLocation.getLatitude(), 1e-9);
		controller.pause().stop().destroy();
		fix(45.8);
		assertEquals(45.7, MeescanApplication.instance.lastLocation.getLatitude(), 1e-9);
	}

	@Test
	public void leavingCurbsideBeforeRepliesDropsThem() throws Exception {
		TestSupport.allowLocation();
		signIn();
		open();
		form();
		submit();
		// The request is accepted, and the screen is left while the panels still slide.
		runUntil(() -> session.curbsideStatus == 0);
		controller.pause().stop().destroy();
		idle(250);
		open();
		v(R.id.tab_curbside).performClick();
		// The status reply starts tracking; the checkout tab stops it before location answers.
		runUntil(() -> shown(R.id.statusView));
		click(R.id.tab_checkout);
		click(R.id.tab_curbside);
		TestSupport.await(() -> shown(R.id.statusView));
		// Holding the stub server keeps each reply back until the screen is gone.
		synchronized (TestSupport.server) {
			click(R.id.cancelRequest);
			press();
			controller.pause().stop().destroy();
		}
		// Replies that land after the activity is destroyed still update the session: status 4
		// after the cancel and 0 after the new request.
		TestSupport.await(() -> session.curbsideStatus == 4);
		open();
		form();
		synchronized (TestSupport.server) {
			submit();
			controller.pause().stop().destroy();
		}
		TestSupport.await(() -> session.curbsideStatus == 0);
	}

	@Test
	public void extraDataLeftOutWithoutLibraryPopup() throws Exception {
		TestSupport.server.library("CALT").getJSONObject("library_parameters")
				.put("allow_extra_data_in_curbside_pickup", 1);
		signIn();
		open();
		request();
		JSONObject params = TestSupport.server.lastParams("newPickupRequest");
		assertEquals("Blue car by the door", params.optString("instructions"));
		assertFalse(params.has("extra_data"));
	}

	private void signIn() {
		// One flag for the profile load and one for patron info; each await continues only on
		// success.
		boolean[] done = new boolean[2];
		session.setLibraryCode("CALT");
		session.loadLibraryProfile((ok, error, url) -> done[0] = ok);
		TestSupport.await(() -> done[0]);
		session.selectBranch("MAIN");
		session.setPatronCode("21000001");
		session.setPatronPin("1234");
		session.loadPatronInfo((ok, message, owing) -> done[1] = ok);
		TestSupport.await(() -> done[1]);
	}

	private void open() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		TestSupport.await(() -> true);
	}

	/**
	 * Fills and submits the form, waits for the status view, then advances 250 ms so the panel
	 * change finishes.
	 */
	private void request() {
		form();
		submit();
		TestSupport.await(() -> shown(R.id.statusView));
		idle(250);
	}

	private void form() {
		click(R.id.tab_curbside);
		TestSupport.await(() -> shown(R.id.startView));
		click(R.id.getStarted);
		idle(250);
	}

	private void submit() {
		((EditText) v(R.id.instructionsEdit)).setText("Blue car by the door");
		assertTrue(v(R.id.requestPickup).isEnabled());
		click(R.id.requestPickup);
	}

	private void checkOut(String code) {
		((EditText) v(R.id.item_code)).setText(code);
		click(R.id.check_out);
	}

	private static void fix(double latitude) {
		// Every fix uses the same longitude, so only the latitude varies between fixes.
		TestSupport.feedFix(latitude, -73.5673);
		idle(0);
	}

	private View v(int id) {
		return activity.findViewById(id);
	}

	private void click(int id) {
		v(id).performClick();
		// Advancing by zero runs the tasks the click posted without moving the clock, so timed
		// slides and polls stay pending.
		idle(0);
	}

	private boolean shown(int id) {
		return v(id).getVisibility() == View.VISIBLE;
	}

	private String text(int id) {
		return ((TextView) v(id)).getText().toString();
	}

	private int colour(int id) {
		return ((TextView) v(id)).getCurrentTextColor();
	}

	private int on() {
		// The same colour that TimelineView uses for reached stages; off matches its unreached
		// colour.
		return activity.getColor(R.color.colorCurbsideText);
	}

	private int off() {
		return activity.getColor(R.color.colorCurbsidePickupProgressBarBackground);
	}

	private static String dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Null unless the latest dialog is still showing, so awaiting a non-null value skips
		// dialogs already dismissed.
		return d != null && d.isShowing() ? ((TextView) d.findViewById(android.R.id.message)).getText().toString() : null;
	}

	/** Runs the main thread's tasks one at a time until the condition holds, to act between two. */
	private static void runUntil(BooleanSupplier condition) throws InterruptedException {
		// Gives up with a failed assertion after 10 s; when the looper is idle it sleeps 5 ms so
		// background replies can post their tasks.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end);
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(5);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
	}

	private static void press() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
		idle(0);
	}

	private static void idle(long millis) {
		// idleFor moves the looper clock forward and runs every task that falls due within that
		// span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
