/*
 * Drives both registration screens against OperatorServer, which TestSupport starts on port 18080.
 * stage1 builds RegistrationStage1Activity, which first starts TutorialActivity, and fills in the
 * email. type() sends keys one at a time through an input connection, so the screen formats the
 * number as it is typed. The stage 1 tests cover formatting, the number prefilled from the SIM,
 * refusals for bad input or no network, a toast when the server is down, and the progress dialog
 * being dismissed when the screen is destroyed. stage2 gets a real PIN through Communicator, then
 * the tests enter it, enter a wrong one, or press back. The stored registered state goes 0, then
 * 1, then 2.
 */
package com.calmenex.android.movit;

import static com.calmenex.android.movit.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.calmenex.android.movit.tools.Communicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** PIN request, PIN validation, against the operator stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	/**
	 * nextActivity() takes the tutorial start off the queue, so later checks only see activities
	 * started after it.
	 */
	private static Activity stage1(String email) throws Exception {
		Activity a = Robolectric.buildActivity(RegistrationStage1Activity.class).setup().get();
		assertEquals(TutorialActivity.class, nextActivity());
		((TextView) a.findViewById(R.id.txtEmail)).setText(email);
		return a;
	}

	/** Types as the keyboard does: each key is committed at the cursor. */
	private static void type(Activity a, String keys) {
		TextView mobile = a.findViewById(R.id.txtMobile);
		for (char c : keys.toCharArray()) {
			// A new connection for each key; newCursorPosition 1 leaves the cursor after the
			// committed character, as a keyboard would.
			mobile.onCreateInputConnection(new EditorInfo()).commitText(String.valueOf(c), 1);
		}
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Runs what the click posted to the main looper, such as validation errors and toasts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void typedNumberIsFormattedAndPinRequestLeadsToStage2() throws Exception {
		// Makes sure the server is up, since an earlier test may have stopped it.
		server();
		Activity a = stage1("ann@example.com");
		type(a, "+44 20 7946 0921");
		assertEquals("+44 2079460921", text(a, R.id.txtMobile));
		assertEquals("United Kingdom", text(a, R.id.myNumberCountry));
		click(a, R.id.btnRequestPin);
		// The PIN request runs off the main thread, and state 1 is stored only once it succeeds.
		waitUntil(() -> app().getUserInfo().getRegisteredState() == 1);
		// OperatorServer keys PINs by digits only, and the app stores its own number without the
		// '+' as well.
		assertNotNull(server().pinFor("442079460921"));
		assertEquals("442079460921", app().getMyNumber());
		assertEquals(RegistrationStage2Activity.class, nextActivity());
	}

	@Test
	public void simNumberIsPrefilled() throws Exception {
		TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM number has no '+', yet the field is shown as "+1 2025550199".
		shadowOf(tm).setLine1Number("12025550199");
		Activity a = stage1("");
		assertEquals("+1 2025550199", text(a, R.id.txtMobile));
		assertEquals("United States", text(a, R.id.myNumberCountry));
	}

	@Test
	public void badInputOrOfflineAsksNoPin() throws Exception {
		Activity a = stage1("ann@example.com");
		((TextView) a.findViewById(R.id.txtMobile)).setText("442079460922");
		click(a, R.id.btnRequestPin);
		assertNotNull(((TextView) a.findViewById(R.id.txtMobile)).getError());
		((TextView) a.findViewById(R.id.txtMobile)).setText("");
		// A valid typed number, so the next refusal can only come from the email.
		type(a, "+44 20 7946 0923");
		((TextView) a.findViewById(R.id.txtEmail)).setText("ann");
		click(a, R.id.btnRequestPin);
		assertNotNull(((TextView) a.findViewById(R.id.txtEmail)).getError());
		((TextView) a.findViewById(R.id.txtEmail)).setText("ann@example.com");
		// No active network: the request stops at a toast before any server call.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		click(a, R.id.btnRequestPin);
		assertEquals("No Internet Connection detected.", ShadowToast.getTextOfLatestToast());
		// Neither refused number reached the server, and no screen was started.
		assertNull(server().pinFor("442079460922"));
		assertNull(server().pinFor("442079460923"));
		assertNull(nextActivity());
	}

	@Test
	public void unreachableServerShowsTheErrorAsToast() throws Exception {
		// With the port closed, the request fails and its error text is shown as a toast.
		TestSupport.stopServer();
		Activity a = stage1("ann@example.com");
		type(a, "+44 20 7946 0924");
		click(a, R.id.btnRequestPin);
		waitUntil(() -> "Cannot reach the server.".equals(ShadowToast.getTextOfLatestToast()));
		// A failed request leaves the registered state at 0.
		assertEquals(0, app().getUserInfo().getRegisteredState());
		assertNull(nextActivity());
	}

	@Test
	public void screenClosedDuringPinRequestTakesItsDialog() throws Exception {
		// The PIN request is held back, so the screen goes while it is still running.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		// The task is never run, so the progress dialog stays up until the screen goes.
		ActivityController<RegistrationStage1Activity> c =
				Robolectric.buildActivity(RegistrationStage1Activity.class).setup();
		((TextView) c.get().findViewById(R.id.txtEmail)).setText("ann@example.com");
		type(c.get(), "+44 20 7946 0927");
		click(c.get(), R.id.btnRequestPin);
		assertTrue(app().pd.isShowing());
		// Destroying the screen must dismiss the dialog held in the application's pd field.
		c.destroy();
		assertFalse(app().pd.isShowing());
	}

	/**
	 * Puts the app where stage 1 leaves it: state 1, its number stored, and a PIN issued by the
	 * server, for which Communicator returns "" on success.
	 */
	private static Activity stage2(String number) throws Exception {
		server();
		setRegisteredState(1);
		app().setMyNumber(number);
		assertEquals("", Communicator.httpPinRequest("MOV", number, "bob@example.com"));
		return Robolectric.buildActivity(RegistrationStage2Activity.class).setup().get();
	}

	@Test
	public void printedPinOpensTheMainScreen() throws Exception {
		Activity a = stage2("442079460925");
		((TextView) a.findViewById(R.id.txtPin)).setText(server().pinFor("442079460925"));
		click(a, R.id.btnValidatePin);
		// Validation runs in the background, and the screen finishes once it is done.
		waitUntil(() -> a.isFinishing());
		assertEquals(2, app().getUserInfo().getRegisteredState());
		// The server builds the login as "mv" plus the number's digits.
		assertEquals("mv442079460925", app().getUserInfo().getLogin());
		assertEquals(MovitActivity.class, nextActivity());
	}

	@Test
	public void emptyOrWrongPinOrBackReturnToStage1() throws Exception {
		Activity a = stage2("442079460926");
		// An empty PIN fails at the field, with no request and no next screen.
		click(a, R.id.btnValidatePin);
		assertEquals("Pin is required", ((TextView) a.findViewById(R.id.txtPin)).getError().toString());
		assertNull(nextActivity());
		String pin = server().pinFor("442079460926");
		((TextView) a.findViewById(R.id.txtPin)).setText(pin.equals("0000") ? "0001" : "0000");
		click(a, R.id.btnValidatePin);
		waitUntil(() -> a.isFinishing());
		assertEquals("PIN validation failed. Try again.", ShadowToast.getTextOfLatestToast());
		// A failed validation resets the state to 0 and sends the user back to stage 1.
		assertEquals(0, app().getUserInfo().getRegisteredState());
		assertEquals(RegistrationStage1Activity.class, nextActivity());
		// A fresh stage 2 issues a new PIN for the same number; pressing back also resets the
		// state to 0 and returns to stage 1.
		stage2("442079460926").onBackPressed();
		assertEquals(0, app().getUserInfo().getRegisteredState());
		assertEquals(RegistrationStage1Activity.class, nextActivity());
	}
}
