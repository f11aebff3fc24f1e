/*
 * Tests the missed-calls dialog of MovitActivity. open() stores one missed call, builds the main
 * screen, clicks its missed-calls view, runs the main looper so the dialog shows, and returns the
 * dialog's list. The first test checks the row's texts, then checks that a confirmed clear empties
 * the store and broadcasts a count of 0. The second taps the row and confirms: a toast is shown
 * while Movit is unarmed or DND is on, OperatorServer records a callback once both are right, and
 * an SMS goes to the account's gateway number when no network is active.
 */
package com.calmenex.android.movit;

import static com.calmenex.android.movit.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.ListView;
import android.widget.TextView;

import com.calmenex.android.movit.model.MissedCallItem;

import java.text.SimpleDateFormat;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** The missed calls list from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MissedCallsTest {

	private static final String CALLER = "442079460001";

	/**
	 * TestSupport keeps the server that register() starts in a static field across test classes,
	 * so it is stopped once this class is done.
	 */
	@AfterClass
	public static void stop() {
		stopServer();
	}

	private static ListView open() {
		MissedCallItem call = new MissedCallItem();
		call.setName("Ann Lee");
		call.setNumber(CALLER);
		// Stored before the activity is built, so the dialog's list already holds this call.
		app().addMissedCall(call);
		Activity main = Robolectric.buildActivity(MovitActivity.class).setup().get();
		main.findViewById(R.id.missed_calls).performClick();
		// Runs work posted by the click so the dialog is showing before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView);
	}

	private static void tapYes(ListView list) {
		// Row 0 is the newest call; yes() then confirms the dialog the tap opens.
		list.performItemClick(list.getChildAt(0), 0, 0);
		yes();
	}

	/**
	 * Idles before the click so the confirmation is showing, and after it so what the button
	 * starts has run before the caller asserts.
	 */
	private static void yes() {
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(ListView list, int id) {
		return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheCallsAndClearsThemOnYes() {
		ListView list = open();
		// The expected texts are built from the stored item's own date, in the default locale and
		// time zone, so they match what the row formats.
		MissedCallItem call = app().getMissedCalls().get(0);
		assertEquals("Ann Lee", text(list, R.id.nameText));
		assertEquals("+" + CALLER, text(list, R.id.phoneText));
		assertEquals(new SimpleDateFormat("dd/MM/yy").format(call.getDate().getTime()), text(list, R.id.dateText));
		assertEquals(new SimpleDateFormat("hh:mm a").format(call.getDate().getTime()), text(list, R.id.timeText));
		// The clear button sits in the dialog outside the list, hence the lookup from the root
		// view.
		list.getRootView().findViewById(R.id.btn_clear_list).performClick();
		yes();
		assertTrue(app().getMissedCalls().isEmpty());
		Intent sent = shadowOf(app()).getBroadcastIntents().get(0);
		assertEquals(MovitActivity.ACTION_MISSED_CALL, sent.getAction());
		// The default of -1 makes a missing extra fail rather than pass as 0.
		assertEquals(0, sent.getIntExtra(MovitActivity.PARAM_COUNT, -1));
	}

	@Test
	public void tappedCallIsCalledBackOnlyWhenArmedWithDndOff() throws Exception {
		ListView list = open();
		// Movit is not armed yet, so the call-back is refused with a toast.
		tapYes(list);
		assertEquals("Please arm Movit to use this feature.", ShadowToast.getTextOfLatestToast());
		app().setMovitEnabled(true);
		app().setDndEnabled(true);
		tapYes(list);
		assertEquals("DND is turned on, please turn it off.", ShadowToast.getTextOfLatestToast());
		app().setDndEnabled(false);
		app().setMovitNumber("+447700900123");
		// Opens an account on OperatorServer; its JSON reply carries the gateway number that the
		// SMS check below expects.
		String gateway = register("+15551230000").getGatewayNumber();
		tapYes(list);
		// The request runs off the main thread, so the test polls until OperatorServer has logged
		// the callback (digits only, with no '+').
		waitUntil(() -> server().callbacks().contains("connecting 447700900123 with " + CALLER));
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// Cleared so the check below can only see an SMS sent by the next tap.
		sms.clearLastSentTextMessageParams();
		// With no active network, the app sends the request by SMS to the gateway instead.
		shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		// open() stores the same caller again and reopens the dialog, so row 0 is still this
		// caller.
		tapYes(open());
		waitUntil(() -> sms.getLastSentTextMessageParams() != null);
		assertEquals(gateway, sms.getLastSentTextMessageParams().getDestinationAddress());
	}
}
