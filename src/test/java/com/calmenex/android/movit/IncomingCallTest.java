/*
 * Each test sets app flags, creates MovitService directly, sends a phone-state ringing broadcast
 * and waits for the service's background result: under do-not-disturb a missed-call entry and a
 * reply SMS, when armed a server callback or an SMS to the gateway. start clears the shadow
 * SmsManager's last message, so a wait for a non-null message sees only new ones. The class
 * teardown stops the server helper after all tests.
 */
package com.calmenex.android.movit;

import static com.calmenex.android.movit.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.calmenex.android.movit.model.MissedCallItem;
import com.calmenex.android.movit.model.UserInfo;

import java.util.concurrent.locks.LockSupport;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

/** MovitService handling a ringing call, started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

	/**
	 * The caller in bare international digits; tests send it with spaces or a plus and expect it
	 * back in this form.
	 */
	private static final String CALLER = "442079460001", MOVIT = "447700900123";

	/** The phone's contacts: knows the caller by its international number. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Columns come from the query's projection, so this two-value row needs a two-column
			// projection; any other number gets an empty cursor.
			MatrixCursor cursor = new MatrixCursor(p);
			if (CALLER.equals(uri.getLastPathSegment()))
				cursor.addRow(new Object[] {1, "Ann Lee"});
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@AfterClass
	public static void stop() {
		stopServer();
	}

	private static MovitService start() {
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		return Robolectric.buildService(MovitService.class).create().get();
	}

	private static void ring(String number, boolean secondSim) throws Exception {
		Intent ring = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra("incoming_number", number);
		if (secondSim)
			ring.putExtra("subscription", 1L);
		// Waits until the service has registered its receiver, since a broadcast sent earlier
		// would reach nothing.
		waitUntil(() -> shadowOf(app()).hasReceiverForIntent(ring));
		app().sendBroadcast(ring);
	}

	private static TextSmsParams sms() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	private static UserInfo arm() throws Exception {
		app().setMovitEnabled(true);
		app().setMovitNumber("+" + MOVIT);
		// The Movit number is stored with a plus; register returns the account whose gateway
		// number the offline test checks.
		return register("+15551230000");
	}

	@Test
	public void dndLogsTheMissedCallAndTextsTheCaller() throws Exception {
		// Only this test installs the contacts provider; in the others the caller's name comes out
		// as Unknown.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		app().setDndEnabled(true);
		app().setSmSNotificationId(1);
		MovitService service = start();
		// The binder hands back this same service instance.
		assertSame(service, ((MovitServiceBinder) service.onBind(new Intent())).getService());
		// The spaced international form must be logged as the bare digits.
		ring("+44 20 7946 0001", false);
		waitUntil(() -> sms() != null);
		MissedCallItem call = app().getMissedCalls().get(0);
		assertEquals("Ann Lee", call.getName());
		assertEquals(CALLER, call.getNumber());
		assertEquals(1, shadowOf(app()).getBroadcastIntents().stream()
				.filter(i -> MovitActivity.ACTION_MISSED_CALL.equals(i.getAction()))
				.findFirst().get().getIntExtra(MovitActivity.PARAM_COUNT, -1));
		assertEquals(CALLER, sms().getDestinationAddress());
		// The reply is entry 1 of dnd_sms_strings, matching the notification id set above.
		assertEquals(app().getResources().getStringArray(R.array.dnd_sms_strings)[1], sms().getText());
	}

	@Test
	public void secondSimCallIsIgnored() throws Exception {
		app().setDndEnabled(true);
		start();
		// The second-SIM call goes first; only the later call may be logged, so the list holds
		// exactly one entry.
		ring("+15559870000", true);
		ring("+" + CALLER, false);
		waitUntil(() -> !app().getMissedCalls().isEmpty()
				&& CALLER.equals(app().getMissedCalls().get(0).getNumber()));
		assertEquals(1, app().getMissedCalls().size());
		assertEquals("Unknown", app().getMissedCalls().get(0).getName());
	}

	@Test
	public void armedOnlineAsksTheServerToCallBack() throws Exception {
		arm();
		start();
		ring("+" + CALLER, false);
		// The callback record names the Movit number without its plus, then the caller.
		waitUntil(() -> server().callbacks().contains("connecting " + MOVIT + " with " + CALLER));
	}

	@Test
	public void armedOfflineTextsTheGateway() throws Exception {
		UserInfo user = arm();
		// With no active network, the armed path texts the gateway instead of calling the server.
		shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		start();
		ring("+" + CALLER, false);
		waitUntil(() -> sms() != null);
		assertEquals(user.getGatewayNumber(), sms().getDestinationAddress());
		// The Movit and caller numbers appear side by side, as in the CALL message
		// Communicator.smsCall builds.
		assertTrue(sms().getText().contains(MOVIT + " " + CALLER));
	}

	@Test
	public void serviceStoppedBeforeItsSetupRanStopsCleanly() {
		// The log's time stamp holds up the executor's first job, as a busy phone might.
		ShadowLog.setTimeSupplier(() -> {
			if (Looper.myLooper() == null)
				LockSupport.parkNanos(300_000_000L);
			return "";
		});
		try {
			Robolectric.buildService(MovitService.class).create().destroy();
		} finally {
			// Restoring the default keeps the delay out of later tests.
			ShadowLog.setTimeSupplier(null);
		}
		// No phone-state receiver may remain after destroy, even when the delayed setup runs
		// later.
		assertFalse(shadowOf(app()).hasReceiverForIntent(
				new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)));
	}

	@Test
	public void numbersAreMadeInternational() {
		app().setMovitNumber(MOVIT);
		MovitService service = start();
		String[][] rules = {{"+0442079460001", CALLER}, {"+44 20 7946 0001", CALLER},
				{"000442079460001", CALLER}, {"00442079460001", CALLER}, {"011442079460001", CALLER},
				{"(555) 123-4567", "15551234567"}, {"0612345678", "44612345678"}, {"012345", "12345"}};
		for (String[] rule : rules)
			assertEquals(rule[0], rule[1], service.internationalNumberTranformation(rule[0]));
	}
}
