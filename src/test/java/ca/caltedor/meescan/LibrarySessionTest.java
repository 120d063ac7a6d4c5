/*
 * Tests LibrarySession's server calls against the stub server, which TestSupport.reset restores
 * before each test along with a fresh session. Each callback stores its arguments in the shared
 * reply field, and waitReply polls until that field is set, then clears it so an older reply is
 * never read as a newer one. The helpers build on one another: signIn loads the CALT profile,
 * selects the MAIN branch, sets the patron code and PIN and loads patron info, and most tests
 * start from that state. A few assertions read reply without waiting, and those pass only when the
 * callback runs before the call returns.
 */
package ca.caltedor.meescan;

import static ca.caltedor.meescan.TestSupport.await;
import static ca.caltedor.meescan.TestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import java.lang.reflect.Constructor;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ca.caltedor.meescan.c84095008.R;

/**
 * LibrarySession's server calls, made as the app makes them, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class LibrarySessionTest {
	/**
	 * Fresh session from TestSupport.reset, so no test sees another's sign-in or items.
	 */
	private LibrarySession session;
	/**
	 * Arguments of the latest callback, or null while none has arrived; set by each test lambda
	 * and taken by waitReply.
	 */
	private Object[] reply;

	@Before
	public void setUp() {
		session = TestSupport.reset();
	}

	/**
	 * Clearing reply after taking it matters because tests chain calls: the next waitReply would
	 * otherwise return at once with the previous result.
	 */
	private Object[] waitReply() {
		await(() -> reply != null);
		Object[] r = reply;
		reply = null;
		return r;
	}

	/**
	 * Starts the request without waiting, so every caller must follow it with waitReply; the reply
	 * holds ok, message and app URL.
	 */
	private void loadProfile(String code) {
		session.setLibraryCode(code);
		session.loadLibraryProfile((ok, message, appUrl) -> reply = new Object[]{ok, message, appUrl});
	}

	/**
	 * Fails the test if the profile does not load, and returns the patron info reply as ok,
	 * message and amount owing.
	 */
	private Object[] signIn(String patron, String pin) {
		loadProfile("CALT");
		assertEquals(true, waitReply()[0]);
		session.selectBranch("MAIN");
		session.setPatronCode(patron);
		session.setPatronPin(pin);
		session.loadPatronInfo((ok, message, owing) -> reply = new Object[]{ok, message, owing});
		return waitReply();
	}

	private Object[] checkOut(String item) {
		session.checkOut(item, (ok, message) -> reply = new Object[]{ok, message});
		return waitReply();
	}

	/**
	 * Covers a good profile and two refusals: an unknown code fails with a message ending in
	 * "(404)" and no app URL, while the branded library also fails but carries the app_url_android
	 * value from the stub.
	 */
	@Test
	public void loadLibraryProfile() throws Exception {
		loadProfile("CALT");
		assertEquals(true, waitReply()[0]);
		assertEquals("Caltedor Public Library", session.libraryName);
		assertTrue(session.isPinRequired());
		assertTrue(session.enableLocation);
		assertEquals(3, session.branches.size());
		assertTrue(session.hasBranch("OFFSITE"));
		session.selectBranch("OFFSITE");
		assertTrue(session.isBranchOffsite());
		assertEquals(session.getSelectedBranch().address1, MeescanApplication.getAppContext().getString(R.string.offsite_address_1));
		assertEquals("code128", session.getLibraryParameter("patron_code_display_symbology"));

		// The same session is reused for the failing codes, so these results also show that a
		// failed load reports through the callback and does not throw.
		loadProfile("NOPE");
		Object[] r = waitReply();
		assertEquals(false, r[0]);
		assertTrue(((String) r[1]).endsWith("(404)"));
		assertNull(r[2]);
		loadProfile("BRANDED");
		r = waitReply();
		assertEquals(false, r[0]);
		assertEquals(server.library("BRANDED").getString("app_url_android"), r[2]);
	}

	@Test
	public void patronInfo() throws Exception {
		Object[] r = signIn("21000001", "1234");
		assertEquals(true, r[0]);
		assertEquals("Ada Reader", session.getPatronName());
		assertEquals("ada@example.org", session.patronEmail);
		assertTrue(session.sessionActive);
		assertEquals(5, session.holdItemsCount);
		assertEquals("21000001", LoginHistoryStore.getInstance().getEntries().get(0).patronCode);
		// With an active session the cached figure comes back without a request.
		session.getPatronInfo((ok, message, owing) -> reply = new Object[]{ok});
		// Read without waitReply, so this check needs getPatronInfo to call back before it returns
		// when a session is active.
		assertEquals(true, reply[0]);
		// A session built from the preferences that a patron who chose the login provider left,
		// as when the app starts again, keeps that choice.
		PreferenceManager.getDefaultSharedPreferences(MeescanApplication.getAppContext()).edit()
				.putString("patronCode", "21000001").putBoolean("patronUseLoginProvider", true).commit();
		// commit writes the preferences synchronously, so they are in place before the private
		// no-argument constructor, reached through reflection, builds a session from them.
		Constructor<LibrarySession> restart = LibrarySession.class.getDeclaredConstructor();
		restart.setAccessible(true);
		assertTrue(restart.newInstance().isPatronUseLoginProvider());

		// A wrong PIN for the second patron fails with a message ending in "(401)", yet the
		// callback still reports that patron's amount owing, 12.5.
		r = signIn("21000002", "0000");
		assertEquals(false, r[0]);
		assertTrue(((String) r[1]).endsWith("(401)"));
		assertEquals(12.5, (Double) r[2], 0.001);

		// lastParams("patronInfo") stays null after the reset only if the null patron code makes
		// loadPatronInfo answer false, with a null message, and send no request.
		server.reset();
		session.setPatronCode(null);
		session.loadPatronInfo((ok, message, owing) -> reply = new Object[]{ok, message});
		assertEquals(false, reply[0]);
		assertNull(reply[1]);
		assertNull(server.lastParams("patronInfo"));
	}

	@Test
	public void checkOutAndReturn() {
		signIn("21000001", "1234");
		Object[] r = checkOut("31000003");
		assertEquals(true, r[0]);
		assertEquals("Popular item: it cannot be renewed.", r[1]);
		assertEquals("Dune", session.items.get(0).title);
		assertEquals(LibraryItem.ItemState.CHECKED_OUT, session.items.get(0).state);
		assertNotNull(session.items.get(0).dueDate);

		// After server.reset the same checkout fails, and lastParams being null shows that no
		// checkOut request was sent.
		server.reset();
		r = checkOut("31000003");
		assertEquals(false, r[0]);
		assertNull(server.lastParams("checkOut"));
		r = checkOut("39999999");
		assertEquals(false, r[0]);
		assertTrue(((String) r[1]).endsWith("(404)"));

		// With itemReturn set, a checkout for the second patron also makes the stub record a
		// return of that item.
		signIn("21000002", "5678");
		session.itemReturn = true;
		assertEquals(true, checkOut("31000004")[0]);
		assertEquals(List.of("31000004"), server.returns);
	}

	@Test
	public void checkIn() {
		signIn("21000001", "1234");
		checkOut("31000001");
		session.checkIn("31000001", (ok, message) -> reply = new Object[]{ok});
		assertEquals(true, waitReply()[0]);
		assertTrue(session.items.isEmpty());
		assertEquals(List.of("31000001"), server.returns);
	}

	/**
	 * A checkout made outside the session, with the same credentials sent through a raw
	 * ApiRequest, must show up in the item list once the timestamp is refreshed.
	 */
	@Test
	public void refreshSessionTimestamp() {
		signIn("21000001", "1234");
		checkOut("31000001");
		// Another device of the same patron checks out an item.
		ApiRequest other = new ApiRequest("POST", server.url(), "checkOut");
		// The same parameters the app sends for a checkout, so the stub treats this as the same
		// patron's session.
		for (String[] p : new String[][]{{"api_key", "k"}, {"library_code", "CALT"}, {"branch_code", "MAIN"},
				{"patron_code", "21000001"}, {"patron_pin", "1234"}, {"item_code", "31000002"}}) {
			other.put(p[0], p[1]);
		}
		other.send(new ApiCallback() {
			public void onSuccess(JSONObject data) { reply = new Object[]{true}; }
			public void onError(int error, String message, JSONObject data) { reply = new Object[]{false}; }
		});
		assertEquals(true, waitReply()[0]);
		// The callback is ignored; the result is seen only through the list growing to two items,
		// which await polls for.
		session.refreshSessionTimestamp((ok, message) -> { });
		await(() -> session.items.size() == 2);
	}

	@Test
	public void endSession() {
		signIn("21000001", "1234");
		checkOut("31000001");
		// The callback gives ok, the patron's email and a summary that starts with the item count;
		// the local item list is emptied afterwards.
		session.endSession(null, (ok, email, message) -> reply = new Object[]{ok, email, message});
		Object[] r = waitReply();
		assertEquals(true, r[0]);
		assertEquals("ada@example.org", r[1]);
		assertTrue(((String) r[2]).startsWith("1 item"));
		assertTrue(session.items.isEmpty());
	}

	@Test
	public void feedbackAndRating() throws Exception {
		signIn("21000001", "1234");
		session.sendFeedback("Great app", "ada@example.org", 2, (ok, message) -> reply = new Object[]{ok});
		assertEquals(true, waitReply()[0]);
		JSONObject sent = server.feedback.get(0);
		assertEquals("Great app", sent.getString("user_comments"));
		assertEquals("ada@example.org", sent.getString("user_contact"));
		// user_type is sent as the string "2", not as a number.
		assertEquals("2", sent.getString("user_type"));
		// submitRating takes no callback, so the test polls the stub's ratings list instead of
		// reply.
		session.submitRating(5, "Fast");
		await(() -> !server.ratings.isEmpty());
		assertEquals("Fast", server.ratings.get(0).getString("comment"));
	}

	@Test
	public void requestActivationCode() {
		// Coordinates near the CALT branches return that library code, while the far-off point
		// fails, with the same third argument in both calls.
		session.requestActivationCode(45.5017, -73.5673, 10, (ok, code) -> reply = new Object[]{ok, code});
		assertEquals("CALT", waitReply()[1]);
		session.requestActivationCode(40.0, -100.0, 10, (ok, code) -> reply = new Object[]{ok, code});
		assertEquals(false, waitReply()[0]);
	}

	@Test
	public void patronCodeImage() throws Exception {
		signIn("21000001", "1234");
		session.loadPatronCodeImage(bitmap -> reply = new Object[]{bitmap});
		assertTrue(((Bitmap) waitReply()[0]).getWidth() > 0);
		// With patron_code_display_symbology removed from the profile and the patron signed in
		// again, the image callback gets null, and gets it before loadPatronCodeImage returns,
		// since reply is read without waiting.
		server.library("CALT").getJSONObject("library_parameters").remove("patron_code_display_symbology");
		signIn("21000001", "1234");
		session.setLibraryCode(null);
		signIn("21000001", "1234");
		session.loadPatronCodeImage(bitmap -> reply = new Object[]{bitmap});
		assertNull(reply[0]);
	}

	@Test
	public void pickupRequest() throws Exception {
		signIn("21000001", "1234");
		session.createPickupRequest("ada@example.org", "514", "Blue car", null, (ok, m) -> reply = new Object[]{ok});
		assertEquals(true, waitReply()[0]);
		// number_of_items arrives as the string "3".
		assertEquals("3", server.lastParams("newPickupRequest").getString("number_of_items"));
		// The stub advances the request and then cancels it, so status 4 comes with the cancel
		// message and with submitted, ready and cancelled dates, but no completed date.
		server.advancePickup("CALT", "21000001");
		server.cancelPickup("CALT", "21000001", "Closed for the day");
		session.loadActivePickupRequest((status, error) -> reply = new Object[]{status});
		CurbsideStatus status = (CurbsideStatus) waitReply()[0];
		assertEquals(4, status.status);
		assertEquals("Closed for the day", status.message);
		assertNotNull(status.submittedDate);
		assertNotNull(status.readyDate);
		assertNotNull(status.cancelledDate);
		assertNull(status.completedDate);
		// Closing without cancel leaves curbsideStatus at 3, and a later load reports status -1.
		session.closePickupRequest(false, (ok, m) -> reply = new Object[]{ok});
		assertEquals(true, waitReply()[0]);
		assertEquals(3, session.curbsideStatus);
		session.loadActivePickupRequest((s, error) -> reply = new Object[]{s});
		assertEquals(-1, ((CurbsideStatus) waitReply()[0]).status);
	}

	@Test
	public void rules() {
		String network = MeescanApplication.getAppContext().getString(R.string.error_network);
		String bad = MeescanApplication.getAppContext().getString(R.string.error_bad_api_response);
		// errorMessage ignores the server text for -1 and gives the bad-response string plus "
		// (-1)", gives the network string with no code for 0, and otherwise gives the text plus
		// the code, for example "Not found (404)".
		assertEquals(bad + " (-1)", session.errorMessage(-1, "ignored"));
		assertEquals(network, session.errorMessage(0, null));
		assertEquals("Not found (404)", session.errorMessage(404, "Not found"));

		// The same session id and time stamp, but a count that disagrees with the list, reloads it.
		signIn("21000001", "1234");
		checkOut("31000001");
		// Removing the item only from the local list makes the count disagree with the server's.
		session.items.removeItem("31000001");
		session.refreshSessionTimestamp((ok, message) -> { });
		await(() -> session.items.size() == 1);

		// Posting a patron code that is already present replaces that entry and moves it to the
		// front: after A, B and A named Ann, the order is Ann's A, then B.
		LoginHistoryStore history = LoginHistoryStore.getInstance();
		history.post(new LoginHistoryEntry("A", null, null, null, false, null, null));
		history.post(new LoginHistoryEntry("B", null, null, null, false, null, null));
		history.post(new LoginHistoryEntry("A", null, "Ann", null, false, null, null));
		List<LoginHistoryEntry> entries = history.getEntries();
		assertEquals("Ann", entries.get(0).name);
		assertEquals("B", entries.get(1).patronCode);
		history.removePatron("B");
		assertFalse(history.getEntries().stream().anyMatch(e -> e.patronCode.equals("B")));
	}
}
