/*
 * Tests OpeningActivity's start screen under Robolectric against the stub server: library lookup
 * by location fix, branch choice, refused library codes, sign-in, app links, login history and
 * feedback. Location is allowed before each test, and launch adds the no_animation extra, so
 * settle only has to wait until either the start button or the try-again button is shown.
 * Activities the screen starts are built by hand from the recorded intents, and back or
 * historyChoice replays the lifecycle steps Android runs when the opening screen comes to the
 * front again, so it refreshes as it would on a device.
 */
package ca.caltedor.meescan;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
public class OpeningActivityTest {

	private LibrarySession s;
	private ActivityController<OpeningActivity> ctl;
	private OpeningActivity act;

	@Before
	public void setUp() {
		s = TestSupport.reset();
		// Every test here runs with location available; only the fed fix varies.
		TestSupport.allowLocation();
	}

	private void launch(Intent intent) {
		// The no_animation extra is added to every launch, including app-link intents.
		ctl = Robolectric.buildActivity(OpeningActivity.class,
				intent.putExtra("ca.caltedor.meescan.opening.no_animation", true)).setup();
		act = ctl.get();
	}

	private void launchAt(double lat, double lon) {
		// The fix is fed before launch so the first location lookup already sees it.
		TestSupport.feedFix(lat, lon);
		launch(new Intent(Intent.ACTION_MAIN));
		settle();
	}

	private void settle() {
		// Either button counts as settled, because a failed branch match shows try again instead
		// of start.
		TestSupport.await(() -> v(R.id.start).isShown() || v(R.id.try_again).isShown());
	}

	private void back() {
		// Replays returning from another screen so the activity reloads what the other screen
		// changed.
		ctl.pause().stop().restart().start().resume();
		settle();
	}

	private View v(int id) {
		return act.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) v(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		v(id).performClick();
		idle();
	}

	private static void edit(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	private Intent next() {
		// getNextStartedActivity removes the intent it returns, so each started activity can be
		// taken only once.
		return shadowOf(act).getNextStartedActivity();
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		// Checks that the intent targets the expected class before building it through setup.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static AlertDialog dialog() {
		TestSupport.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message(AlertDialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	private static void press(AlertDialog d) {
		d.getButton(BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Fills and submits the form without waiting; callers wait for a dialog or for the activity to
	 * finish.
	 */
	private static void signIn(Activity login, String code, String pin) {
		edit(login, R.id.patron_code, code);
		edit(login, R.id.pin, pin);
		login.findViewById(R.id.sign_in).performClick();
	}

	private void signedIn(String code, String pin) {
		// Only sets the credentials on the session; the patron is loaded from the server when the
		// screen starts.
		s.setPatronCode(code);
		s.setPatronPin(pin);
	}

	/** Android stops the opening screen behind the history screen unless that one floats over it. */
	private LoginHistoryActivity history() {
		click(R.id.loginHistoryButton);
		LoginHistoryActivity h = open(LoginHistoryActivity.class, shadowOf(act).peekNextStartedActivityForResult().intent);
		ctl.pause();
		// Only a history screen that does not float stops the opening screen behind it.
		if (!h.getWindow().isFloating()) {
			ctl.stop();
		}
		return h;
	}

	/** The result reaches the opening screen after its restart and start, and before its resume. */
	private void historyChoice(LoginHistoryActivity h, int buttonId) {
		// Zero means the choice was already made, for example by clicking a list item.
		if (buttonId != 0) {
			h.findViewById(buttonId).performClick();
		}
		assertTrue(h.isFinishing());
		if (!h.getWindow().isFloating()) {
			ctl.restart().start();
		}
		// Delivers the history screen's result code and data against the intent that started it.
		shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent,
				shadowOf(h).getResultCode(), shadowOf(h).getResultIntent());
		ctl.resume();
		idle();
	}

	/** From the "Library not found" dialog: Enter a code, Find my library, and the code typed there. */
	private void enterCode(String code) {
		AlertDialog d = dialog();
		assertEquals("No library was found at your location.", message(d));
		press(d);
		ViewGroup welcome = (ViewGroup) v(R.id.welcome);
		assertTrue(welcome.isShown());
		// The welcome view's second child is the control that leads to code entry.
		welcome.getChildAt(1).performClick();
		idle();
		ActivateActivity a = open(ActivateActivity.class, shadowOf(act).getNextStartedActivityForResult().intent);
		edit(a, R.id.library_code, code);
		a.findViewById(R.id.activate).performClick();
		// A finished ActivateActivity means the code was accepted for lookup.
		assertTrue(a.isFinishing());
	}

	private static JSONObject calt() {
		return TestSupport.server.library("CALT");
	}

	@Test
	public void firstLaunchGeoactivatesAndSelectsBranchByFix() {
		launchAt(45.5017, -73.5288);
		assertEquals("CALT", s.getLibraryCodeOrEmpty());
		assertEquals("Caltedor Public Library", text(R.id.library));
		assertEquals("East Branch", text(R.id.branch));
		assertEquals("Not logged in", text(R.id.patron));
	}

	@Test
	public void noLibraryAtFixLetsUserEnterCode() {
		TestSupport.feedFix(40.0, -100.0);
		launch(new Intent(Intent.ACTION_MAIN));
		// The padded " calt " is stored trimmed as "calt", and no branch is selected after a code
		// entered by hand.
		enterCode(" calt ");
		assertEquals("calt", s.getLibraryCodeOrEmpty());
		back();
		assertEquals("Caltedor Public Library", text(R.id.library));
		assertEquals("No branch selected", text(R.id.branch));
	}

	@Test
	public void refusedLibraryCodeRetryStartsFresh() {
		s.setLibraryCode("NOSUCH");
		TestSupport.feedFix(40.0, -100.0);
		launch(new Intent(Intent.ACTION_MAIN));
		AlertDialog d = dialog();
		assertEquals("Unknown library code. (404)", message(d));
		d.onBackPressed();
		idle();
		assertTrue(act.isFinishing());
		ctl.pause().stop().destroy();
		launch(new Intent(Intent.ACTION_MAIN));
		d = dialog();
		assertEquals("Retry", d.getButton(BUTTON_POSITIVE).getText().toString());
		press(d);
		enterCode("NOSUCH");
		ctl.pause().stop().restart().start().resume();
		d = dialog();
		assertEquals("Unknown library code. (404)", message(d));
		TestSupport.feedFix(45.5017, -73.5673);
		press(d);
		settle();
		assertEquals("Caltedor Public Library", text(R.id.library));
		assertEquals("Main Library", text(R.id.branch));
	}

	@Test
	public void brandedLibraryOffersItsOwnApp() {
		s.setLibraryCode("BRANDED");
		TestSupport.feedFix(40.0, -100.0);
		launch(new Intent(Intent.ACTION_MAIN));
		AlertDialog d = dialog();
		assertEquals("Branded Library has its own app. Please install it. (403)", message(d));
		assertEquals("Download now", d.getButton(BUTTON_POSITIVE).getText().toString());
		press(d);
		Intent view = next();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=org.example.brandedlibrary", view.getDataString());
		assertTrue(act.isFinishing());
	}

	@Test
	public void enforcedLocationOutsideBranchesSelectsOffsite() throws Exception {
		calt().put("enforce_location", true);
		launchAt(45.5017, -73.5480);
		assertEquals("Books by Mail", text(R.id.branch));
		assertTrue(v(R.id.start).isShown());
	}

	@Test
	public void enforcedLocationWithoutOffsiteAsksToTryAgain() throws Exception {
		// Removing the third branch takes away the offsite branch used in the previous test, so
		// start is hidden and try again appears.
		calt().put("enforce_location", true).getJSONArray("branches").remove(2);
		launchAt(45.5017, -73.5480);
		assertEquals("You are not at a library branch", text(R.id.branch));
		assertFalse(v(R.id.start).isShown());
		assertTrue(v(R.id.gps_help).isShown());
		click(R.id.gps_help);
		assertEquals(Intent.ACTION_VIEW, next().getAction());
		TestSupport.feedFix(45.5017, -73.5673);
		// Try again with a fix at Main Library selects it and hides the try-again button.
		click(R.id.try_again);
		settle();
		assertEquals("Main Library", text(R.id.branch));
		assertFalse(v(R.id.try_again).isShown());
	}

	@Test
	public void withoutLocationBranchRowLetsUserPick() throws Exception {
		calt().put("enable_location", false);
		launchAt(45.5017, -73.5673);
		assertEquals("No branch selected", text(R.id.branch));
		click(R.id.branch_info);
		BranchSelectActivity b = open(BranchSelectActivity.class, next());
		ListView list = b.findViewById(R.id.branch_list);
		assertEquals("East Branch", list.getAdapter().getItem(1));
		list.performItemClick(null, 1, 1);
		assertTrue(b.isFinishing());
		back();
		assertEquals("East Branch", text(R.id.branch));
	}

	@Test
	public void signInFromStart() {
		launchAt(45.5017, -73.5673);
		click(R.id.start);
		LoginActivity login = open(LoginActivity.class, next());
		login.findViewById(R.id.sign_in).performClick();
		press(dialog());
		assertFalse(s.isSignedIn());
		assertNull(TestSupport.server.lastParams("patronInfo"));
		signIn(login, "21000001", "9999");
		AlertDialog d = dialog();
		assertEquals("Incorrect PIN. (401)", message(d));
		press(d);
		signIn(login, "21000001", "1234");
		TestSupport.await(login::isFinishing);
		back();
		assertEquals("Ada Reader", text(R.id.patron));
	}

	@Test
	public void startWithPatronOpensOperationsWhereReturnsAllowedElseMain() {
		signedIn("21000001", "1234");
		launchAt(45.5017, -73.5673);
		assertEquals("Ada Reader", text(R.id.patron));
		click(R.id.start);
		OperationSelectActivity op = open(OperationSelectActivity.class, next());
		op.findViewById(R.id.operation_return).performClick();
		assertTrue(s.itemReturn);
		assertEquals(MainActivity.class.getName(), shadowOf(op).getNextStartedActivity().getComponent().getClassName());
		TestSupport.feedFix(45.5017, -73.5288);
		back();
		assertEquals("East Branch", text(R.id.branch));
		click(R.id.start);
		assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void appLinkSignsPatronIn() {
		TestSupport.feedFix(45.5017, -73.5673);
		// The patron code and PIN in the link's query sign the patron in without showing the login
		// screen.
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("caltedor://login?patron_code=21000001&patron_pin=1234")));
		settle();
		assertEquals("Ada Reader", text(R.id.patron));
		assertEquals("21000001", s.getPatronCodeOrEmpty());
	}

	@Test
	public void loginHistoryNewLoginRestoreAndLogOut() {
		signedIn("21000001", "1234");
		launchAt(45.5017, -73.5673);
		historyChoice(history(), R.id.new_login_button);
		assertEquals("", s.getPatronCodeOrEmpty());
		LoginActivity login = open(LoginActivity.class, next());
		signIn(login, "21000002", "5678");
		TestSupport.await(login::isFinishing);
		back();
		assertEquals("Ben Borrower", text(R.id.patron));
		LoginHistoryActivity h = history();
		ListView list = h.findViewById(R.id.history_list);
		assertEquals("Ben Borrower", list.getAdapter().getItem(0));
		assertEquals("Ada Reader", list.getAdapter().getItem(1));
		list.performItemClick(null, 1, 1);
		historyChoice(h, 0);
		settle();
		assertEquals("Ada Reader", text(R.id.patron));
		historyChoice(history(), R.id.log_out_button);
		press(dialog());
		assertEquals("Not logged in", text(R.id.patron));
		assertEquals("", s.getPatronCodeOrEmpty());
		List<String> codes = new ArrayList<>();
		for (LoginHistoryEntry e : LoginHistoryStore.getInstance().getEntries()) {
			codes.add(e.patronCode);
		}
		assertEquals(Arrays.asList("21000002"), codes);
	}

	@Test
	public void newLoginWithoutBranchOpensBranchSelect() throws Exception {
		// With no branch selected, a new login opens branch selection first.
		calt().put("enable_location", false);
		launchAt(45.5017, -73.5673);
		historyChoice(history(), R.id.new_login_button);
		assertEquals(BranchSelectActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void feedbackReachesLibraryAndCanBeHidden() throws Exception {
		launchAt(45.5017, -73.5673);
		assertTrue(v(R.id.sendFeedback).isShown());
		click(R.id.sendFeedback);
		FeedbackActivity f = open(FeedbackActivity.class, next());
		f.findViewById(R.id.send).performClick();
		AlertDialog d = dialog();
		assertEquals("Please enter your comments. (400)", message(d));
		press(d);
		edit(f, R.id.comments, "More DVDs");
		edit(f, R.id.contact, "ada@example.org");
		((RadioGroup) f.findViewById(R.id.user_type_group)).getChildAt(2).performClick();
		f.findViewById(R.id.send).performClick();
		TestSupport.await(f::isFinishing);
		JSONObject sent = TestSupport.server.feedback.get(0);
		assertEquals("More DVDs", sent.getString("user_comments"));
		assertEquals("ada@example.org", sent.getString("user_contact"));
		assertEquals("2", sent.getString("user_type"));
		calt().getJSONObject("library_parameters").put("hide_feedback", 1);
		back();
		assertFalse(v(R.id.sendFeedback).isShown());
	}

	@Test
	public void failedPatronInfoReportsAmountOwing() {
		signedIn("21000002", "9999");
		launchAt(45.5017, -73.5673);
		assertEquals("Not logged in", text(R.id.patron));
		// The toast shows the amount owing from the failed sign-in with two decimals, 12.5 shown
		// as "12.50".
		assertEquals("Reported figure: 12.50", ShadowToast.getTextOfLatestToast());
	}
}
