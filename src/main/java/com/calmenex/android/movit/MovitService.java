/*
 * Runs as a foreground service that watches phone-state broadcasts and, when a call rings,
 * normalizes the caller's number and passes it to a single background thread. That thread reads
 * the application's settings. If DND or Movit mode is on, it ends the call through the telephony
 * interface reached by reflection. For a non-null number it then either records a missed call and
 * texts the caller (DND), or starts a callback over HTTP or SMS depending on connectivity. The
 * async tasks report each outcome through a toast and a status-bar notification, and a static
 * field and a binder expose the running instance.
 */
package com.calmenex.android.movit;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;
import com.calmenex.android.movit.model.MissedCallItem;
import com.calmenex.android.movit.tools.Communicator;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * This is Movit Background Service. It runs in foreground with a notification
 * icon at status bar. It listens for incoming calls and takes action on them
 * based on the settings on UI.
 * 
 */
public class MovitService extends Service {
	/**
	 * Assigned in onCreate and returned by getService, so it refers to the most recently created
	 * service instance.
	 */
	static MovitService mMovitService;
	private String mTag = "MovitService";

	/**
	 * A single-thread executor, so queued jobs run one at a time in submission order on one worker
	 * thread: first the Looper setup, then receiver registration, then one job per ringing call.
	 */
	private ExecutorService mExecutorService;

	/**
	 * Used both for the status-bar messages from showNotification and to cancel them in onDestroy.
	 */
	private NotificationManager mNM;
	/**
	 * MOVIT_SERVICE_ID belongs to the persistent foreground notification and MOVIT_ACTION_ID to
	 * the replaceable status messages, so a status message never overwrites the foreground one.
	 */
	private static final int MOVIT_SERVICE_ID = 1;
	private static final int MOVIT_ACTION_ID = 2;
	private Binder mBinder;

	/**
	 * This is where we initialize. This is called when Movit Service is
	 * created.
	 */
	@Override
	public void onCreate() {
		Log.i(mTag, "lifecycle // onCreate");
		mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		//
		// Now start a new Executor Service to do our job.
		//
		mExecutorService = Executors.newSingleThreadExecutor();
		// Because the executor has only one thread, every later job, including each call's
		// handling in doMovit, runs on this same thread after its Looper has been prepared.
		mExecutorService.execute(new Runnable() {
			public void run() {
				Log.i(mTag, "job(start) Looper.prepare");

				Looper.prepare();
				Log.i(mTag, "job(end) Looper.prepare");
			}
		});

		// Registration is queued rather than done inline, so it runs on the worker thread after
		// the Looper job has finished.
		mExecutorService.execute(new Runnable() {
			public void run() {
				Log.i(mTag, "job(start) TelephonyManager setup");

				setupBroadcastReceiver();

				Log.i(mTag, "job(end) TelephonyManager setup");
			}
		});
		// Published here so that getService can return this instance.
		mMovitService = this;

		// onBind returns this binder, and onDestroy sets it to null.
		mBinder = new MovitServiceBinder(this);

		// Show Notification
		Intent notificationIntent = new Intent(getApplicationContext(),
				MovitActivity.class);
		// Tapping the foreground notification opens MovitActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, notificationIntent, 0);

		Notification noti = new Notification.Builder(getApplicationContext())
				.setContentTitle("Movit").setContentText("Movit running")
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentIntent(contentIntent).build();
		// Shows the notification under MOVIT_SERVICE_ID and keeps the service in the foreground
		// until onDestroy calls stopForeground.
		startForeground(MOVIT_SERVICE_ID, noti);

	} // onCreate

	/**
	 * This is where we Clean Up. It is called when Movit service is destroyed.
	 */
	public void onDestroy() {
		Log.i(mTag, "lifecycle // onDestroy");
		// The true argument also removes the foreground notification.
		stopForeground(true);

		// Clears any leftover status message posted by showNotification.
		mNM.cancel(MOVIT_ACTION_ID);
		// Stop ExecutorService

		mExecutorService.shutdown();
		try {
			// Waits at most 40 seconds for queued jobs, such as pending call handling, to finish;
			// if the wait is interrupted, the trace is printed and shutdown carries on.
			mExecutorService.awaitTermination(40, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The setup job queued in onCreate has run once the executor has finished its jobs.
		unregisterReceiver(movitPhoneStateBroadcastReceiver);
		mExecutorService = null;
		mBinder = null;
		Log.i(mTag, "lifecycle // onDestroy done");
	} // onDestroy

	MovitPhoneStateBroadcastReceiver movitPhoneStateBroadcastReceiver;

	/**
	 * This is used to initialize and register the phone state broadcast
	 * receiver.
	 */
	private void setupBroadcastReceiver() {
		// Assigned on the executor thread and read by onDestroy when it unregisters the receiver.
		movitPhoneStateBroadcastReceiver = new MovitPhoneStateBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		// This literal is the value of TelephonyManager.ACTION_PHONE_STATE_CHANGED, the action
		// that onReceive checks again.
		intentFilter.addAction("android.intent.action.PHONE_STATE");
		registerReceiver(movitPhoneStateBroadcastReceiver, intentFilter);
	}

	/**
	 * This is used to Disconnect the call.
	 */
	private void dropCall() {

		Log.d(mTag, "Drop Call !!!");
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// getITelephony is looked up by name on the runtime class of the TelephonyManager. Any
			// failure along the way is caught and printed, and in that case endCall is never
			// reached and the call is not ended.
			Class<?> c = Class.forName(tm.getClass().getName());
			// get the declared method
			Method m = c.getDeclaredMethod("getITelephony");
			// by default it's private
			m.setAccessible(true);
			// get the value of the private method and store it in an object
			ITelephony telephonyService = (ITelephony) m.invoke(tm);
			telephonyService.endCall();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * This is used to handle an incoming call. If DND or movit is enabled then
	 * drop the call and start a background task to do further work.
	 * 
	 * @param incomingNumber
	 */
	private void doMovit(final String incomingNumber) {

		// Handling is queued on the single worker thread, so calls that ring in quick succession
		// are processed one after another in arrival order.
		mExecutorService.execute(new Runnable() {
			public void run() {
				Log.i(mTag, "job(start) Movit started");

				MovitApplication dataModel = (MovitApplication) getApplicationContext();

				// Either mode drops the call. DND is checked first below, so with both modes on,
				// the caller gets a missed-call entry and an SMS rather than a callback.
				if (dataModel.isDndEnabled() || dataModel.isMovitEnabled()) {
					dropCall();

					// A null number is still dropped, but nothing is recorded, broadcast or sent
					// for it.
					if (incomingNumber != null) {
						if (dataModel.isDndEnabled()) {
							MissedCallItem callItem = new MissedCallItem();
							callItem.setName(getContactDisplayNameByNumber(incomingNumber));
							callItem.setNumber(incomingNumber);
							dataModel.addMissedCall(callItem);
							Intent intent = new Intent(
									MovitActivity.ACTION_MISSED_CALL);
							// The broadcast carries the updated missed-call count, taken after the
							// new item was added.
							intent.putExtra(MovitActivity.PARAM_COUNT, dataModel.getMissedCalls()
									.size());
							sendBroadcast(intent);
							new iSMSTask().execute(incomingNumber);
						} else {
							// Online state picks the transport for the callback: HTTP through
							// iCallTask, otherwise SMS through iCallBySMSTask.
							if (dataModel.isOnline()) {
								new iCallTask().execute(incomingNumber);
							} else {

								new iCallBySMSTask().execute(incomingNumber);
							}
						}

					}
				}

				Log.i(mTag, "job(end) Movit started");

			}
		});
	}

	/**
	 * This is used to get contact name against a number.
	 * 
	 * @param number
	 * @return String name displayed in contact or unknown.
	 */
	public String getContactDisplayNameByNumber(String number) {

		// The number is URL-encoded before it is appended to the PhoneLookup filter URI, so
		// characters such as '+' are escaped.
		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		// Returned unchanged when the cursor is null or has no rows.
		String name = "Unknown";

		ContentResolver contentResolver = getContentResolver();
		Cursor contactLookup = contentResolver.query(uri, new String[] {
				BaseColumns._ID, ContactsContract.PhoneLookup.DISPLAY_NAME },
				null, null, null);

		try {
			if (contactLookup != null && contactLookup.getCount() > 0) {
				// Only the first matching row is read, even if several contacts share the number.
				contactLookup.moveToNext();
				name = contactLookup
						.getString(contactLookup
								.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
			}
		} finally {
			// Closing the cursor in finally releases it even if reading the name throws.
			if (contactLookup != null) {
				contactLookup.close();
			}
		}

		return name;
	}

	/**
	 * This is used to show notification on status bar.
	 * 
	 * @param title
	 * @param text
	 */
	@SuppressWarnings("deprecation")
	private void showNotification(CharSequence title, CharSequence text) {
		int icon = R.drawable.small_icon;
		Intent notificationIntent = new Intent(getApplicationContext(),
				MovitActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, notificationIntent, 0);

		Notification notification = new Notification.Builder(
				getApplicationContext()).setContentTitle(title)
				.setContentText(text).setTicker(text).setSmallIcon(icon)
				.setContentIntent(contentIntent).build();

		// FLAG_AUTO_CANCEL removes the message when the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		try {
			// Every message reuses MOVIT_ACTION_ID, so each new message replaces the previous one.
			// Failures are only logged.
			mNM.notify(MOVIT_ACTION_ID, notification);
		} catch (Exception exception) {
			Log.e(mTag, "mNM.notify in showNotification- exception", exception);
		}

	}

	/**
	 * This is used to get Movit Service.
	 * 
	 * @return MovitService
	 */
	public static MovitService getService() {
		return mMovitService;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed; the intent and
		// flags are ignored.
		return START_STICKY;
	}

	/**
	 * This is used to Bind the service.
	 * 
	 * @param intent
	 * @return binder
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * This is used to tranform incoming number to make sure caller number in
	 * international format.
	 * 
	 * @param incomingNumber
	 * @return String incomingNumber -transformed Caller Number
	 */
	public String internationalNumberTranformation(String incomingNumber) {
		// Strips everything except digits and '+', then removes one international prefix. If there
		// is none, it adds a country code. Example: "(555) 123-4567" becomes "5551234567", which
		// has 10 digits, so the result is "15551234567". A null input is returned as null.
		if (incomingNumber != null) {
			final String inpNum = incomingNumber;
			incomingNumber = incomingNumber.replaceAll("[^0-9\\+]+", "");
			// The order of checks matters: "+0" is tested before "+", and "000" before "00".
			// Otherwise "000491" would lose only "00" and keep a leading "0".
			if (incomingNumber.startsWith("+0")) {
				incomingNumber = incomingNumber.replaceFirst("^\\+0", "");
			} else if (incomingNumber.startsWith("+")) {
				incomingNumber = incomingNumber.replaceFirst("^\\+", "");
			} else if (incomingNumber.startsWith("000")) {
				incomingNumber = incomingNumber.replaceFirst("^000", "");
			} else if (incomingNumber.startsWith("00")) {
				incomingNumber = incomingNumber.replaceFirst("^00", "");
			} else if (incomingNumber.startsWith("011")) {
				incomingNumber = incomingNumber.replaceFirst("^011", "");
			} else {
				// Removes every leading zero. For example, "0612345678" becomes "612345678", which
				// has 9 digits.
				incomingNumber = incomingNumber.replaceFirst("^0+", "");
				// Exactly 10 remaining digits get the prefix "1". Numbers of 5 digits or fewer are
				// left as they are.
				if (incomingNumber.length() == 10) {
					incomingNumber = "1" + incomingNumber;
				} else if (incomingNumber.length() > 5) {
					// Prefix with the first two digits of the movit number
					MovitApplication dataModel = (MovitApplication) getApplicationContext();
					// With a Movit number such as "31…", "612345678" becomes "31612345678". A null
					// Movit number, or one of 2 characters or fewer, leaves the number unprefixed.
					if ((dataModel.getMovitNumber() != null)
							&& (dataModel.getMovitNumber().length() > 2)) {
						incomingNumber = dataModel.getMovitNumber().substring(
								0, 2) + incomingNumber;
					}
				}
			}

			final String msg = "Incomming number [" + inpNum
					+ "] tranformed to [" + incomingNumber + "]";
			Log.i(mTag, msg);
		}

		return incomingNumber;

	}

	/**
	 * This async task sends an SMS notification to the caller.
	 */

	private class iSMSTask extends AsyncTask<String, Void, String> {

		/**
		 * Written in doInBackground and read in onPostExecute for the toast and notification text.
		 */
		String contactNumber = "";

		@Override
		protected String doInBackground(String... params) {
			// Removes any remaining non-digits, including '+', so the number sent is digits only.
			contactNumber = params[0].replaceAll("[^0-9]+", "");
			try {
				// Waits 2 seconds before sending the SMS.
				Thread.sleep(2000L);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			MovitApplication dataModel = (MovitApplication) getApplicationContext();
			Log.d(mTag, "Connecting " + contactNumber + " and "
					+ dataModel.getMovitNumber());
			// An empty string means success; any other returned text is treated as a connection
			// error in onPostExecute.
			return Communicator.smsNotification(getApplicationContext(),
					contactNumber);
		}

		@Override
		protected void onPostExecute(String result) {
			MovitApplication dataModel = (MovitApplication) getApplicationContext();
			try {
				// Dismisses the progress dialog shared through the application, if one exists, and
				// ignores any exception from the dismissal.
				if (dataModel.pd != null) {
					dataModel.pd.dismiss();
				}
			} catch (Exception e) {
			}
			// On success the caller's number appears in both the status-bar notification and a
			// centered toast.
			if (result.equals("")) {
				Log.d(mTag, "callNumber->" + contactNumber);
				showNotification(getString(R.string.app_name), "SMS is sent to "
						+ contactNumber);
				Toast msg = Toast.makeText(getApplicationContext(), Html
						.fromHtml("<big><b>" + "SMS is sent to "
								+ contactNumber + "</b></big>"),
						Toast.LENGTH_LONG);
				msg.setGravity(Gravity.CENTER, 0, 0);
				msg.show();

			} else {
				Toast msg = Toast.makeText(getApplicationContext(),
						Html.fromHtml("<big><b>" + "Error in Connection"
								+ "</b></big>"), Toast.LENGTH_LONG);
				msg.setGravity(Gravity.CENTER, 0, 0);
				msg.show();
				showNotification(getString(R.string.app_name),
						"Error in Connection.");
			}
		}

	}

	/**
	 * This async task initiates the callback by SMS.
	 */

	private class iCallBySMSTask extends AsyncTask<String, Void, String> {

		String contactNumber = "";

		@Override
		protected String doInBackground(String... params) {
			contactNumber = params[0].replaceAll("[^0-9]+", "");
			// publishProgress runs onProgressUpdate on the UI thread, so the user sees "call will
			// be initiated" before the 20-second wait below.
			publishProgress(null);
			try {
				// Waits 20 seconds before asking for the callback by SMS.
				Thread.sleep(20000L);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			MovitApplication dataModel = (MovitApplication) getApplicationContext();
			Log.d(mTag, "Connecting " + contactNumber + " and "
					+ dataModel.getMovitNumber());
			return Communicator.smsCall(getApplicationContext(), contactNumber);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			Toast msg = Toast.makeText(getApplicationContext(),
					Html.fromHtml("<big><b>" + "Your call will be initiated."
							+ "</b></big>"), Toast.LENGTH_LONG);
			msg.setGravity(Gravity.CENTER, 0, 0);
			msg.show();
			showNotification(getString(R.string.app_name),
					"Your call will be initiated.");
		}

		@Override
		protected void onPostExecute(String result) {
			MovitApplication dataModel = (MovitApplication) getApplicationContext();
			try {
				if (dataModel.pd != null) {
					dataModel.pd.dismiss();
				}
			} catch (Exception e) {
			}
			// Only failure is reported here; on success nothing appears beyond the earlier
			// progress message.
			if (!result.equals("")) {
				Toast msg = Toast.makeText(getApplicationContext(),
						Html.fromHtml("<big><b>" + "Error in Connection"
								+ "</b></big>"), Toast.LENGTH_LONG);
				msg.setGravity(Gravity.CENTER, 0, 0);
				msg.show();
				showNotification(getString(R.string.app_name),
						"Error in Connection.");
			}
		}

	}

	/**
	 * This async task initiates the callback over HTTP.
	 */

	private class iCallTask extends AsyncTask<String, Void, String> {

		String contactNumber = "";

		@Override
		protected String doInBackground(String... params) {
			// Same flow as iCallBySMSTask, except that the callback request goes through
			// Communicator.httpCall.
			contactNumber = params[0].replaceAll("[^0-9]+", "");
			publishProgress(null);
			try {
				Thread.sleep(20000L);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			MovitApplication dataModel = (MovitApplication) getApplicationContext();
			Log.d(mTag, "Connecting " + contactNumber + " and "
					+ dataModel.getMovitNumber());
			return Communicator.httpCall(getApplicationContext(), contactNumber);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			Toast msg = Toast.makeText(getApplicationContext(),
					Html.fromHtml("<big><b>" + "Your call will be initiated."
							+ "</b></big>"), Toast.LENGTH_LONG);
			msg.setGravity(Gravity.CENTER, 0, 0);
			msg.show();
			showNotification(getString(R.string.app_name),
					"Your call will be initiated.");
		}

		@Override
		protected void onPostExecute(String result) {
			MovitApplication dataModel = (MovitApplication) getApplicationContext();
			try {
				if (dataModel.pd != null) {
					dataModel.pd.dismiss();
				}
			} catch (Exception e) {
			}
			if (!result.equals("")) {
				Toast msg = Toast.makeText(getApplicationContext(),
						Html.fromHtml("<big><b>" + "Error in Connection"
								+ "</b></big>"), Toast.LENGTH_LONG);
				msg.setGravity(Gravity.CENTER, 0, 0);
				msg.show();
				showNotification(getString(R.string.app_name),
						"Error in Connection.");
			}
		}

	}

	/**
	 * This class monitors the Phone calls.
	 */
	class TeleListener extends PhoneStateListener {
		/**
		 * Only the ringing state does anything: it normalizes the number and queues doMovit, the
		 * same path the broadcast receiver takes. Idle, off-hook and other states are ignored.
		 */
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);

			switch (state) {

			case TelephonyManager.CALL_STATE_IDLE:
				break;

			case TelephonyManager.CALL_STATE_OFFHOOK:
				break;

			case TelephonyManager.CALL_STATE_RINGING:
				Log.d(mTag,
						"TelephonyManager.CALL_STATE_RINGING from:"
								+ incomingNumber);
				incomingNumber = internationalNumberTranformation(incomingNumber);
				doMovit(incomingNumber);

				break;

			default:
				break;
			}
		}
	}

	/**
	 * This class receives the broadcast message for RINGING phone state.
	 */
	private class MovitPhoneStateBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Accepts only phone-state broadcasts that carry a state extra, and skips those whose
			// long "subscription" extra equals 1. A missing extra defaults to 0 and passes the
			// check.
			if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())
					&& (intent.hasExtra(TelephonyManager.EXTRA_STATE))
					&& !(intent.hasExtra("subscription") && (intent
							.getLongExtra("subscription", 0) == 1L))) {

				String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

				// Idle and off-hook states do nothing; only the ringing state triggers call
				// handling.
				if (!TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {

					if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
						// "incoming_number" is the key of TelephonyManager.EXTRA_INCOMING_NUMBER.
						// The value may be null, which both the transformation and doMovit
						// tolerate.
						String incomingNumber = intent.getStringExtra("incoming_number");
						Log.d(mTag,
								"TelephonyManager.CALL_STATE_RINGING from:"
										+ incomingNumber);
						incomingNumber = internationalNumberTranformation(incomingNumber);
						doMovit(incomingNumber);

					}
					else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {

					}

				}

			}
		}
	}
}
