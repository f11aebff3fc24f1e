/*
 * Every server call goes through post, which builds a UTF-8 form, opens a new connection to the
 * configured base address plus a path, and wraps the status and body in a Reply. The public
 * methods turn that Reply into an empty string, a value or a message. Account calls read the
 * stored UserInfo from the application, so a registered user must exist first. The SMS methods go
 * through sms, which checks the destination before using the default SmsManager. No state is kept
 * between calls.
 */
package com.calmenex.android.movit.tools;

import android.content.Context;
import android.telephony.SmsManager;

import com.calmenex.android.movit.MovitApplication;
import com.calmenex.android.movit.R;
import com.calmenex.android.movit.model.AdvRate;
import com.calmenex.android.movit.model.UserInfo;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;

/**
 * Talks to the operator's server, whose base address is R.string.server_url, by POSTing forms
 * to it (plain-text answers, JSON for the account), and sends the SMS the app needs. Each method
 * returns "" (or the value asked for) on success and a text to show on failure; none throws.
 */
public class Communicator {

	/**
	 * Applies to both connecting and reading, so a server that does not answer fails a call after
	 * about 5 seconds in either phase.
	 */
	private static final int TIMEOUT_MS = 5000;

	/** One answer from the server: ok when it answered 200; text is the body either way. */
	private static class Reply {
		boolean ok;
		String text;

		Reply(boolean ok, String text) {
			this.ok = ok;
			this.text = text;
		}
	}

	public static String httpPinRequest(String digitCode, String phone, String email) {
		// No Context is passed in, so the form is built through the application's static instance;
		// no login fields are sent.
		Reply r = post(MovitApplication.instance, false, "pin/request",
				"code", digitCode, "phone", phone, "email", email);
		return r.ok ? "" : r.text;
	}

	public static UserInfo httpPinValidation(Context context, String pin) {
		try {
			MovitApplication app = app(context);
			String phone = app.getMyNumber();
			String deviceId = app.getDeviceID();
			// Sent without login fields; the phone and device ID come from the application and are
			// reused below.
			Reply r = post(context, false, "pin/validate", "phone", phone, "pin", pin, "deviceid", deviceId);
			if (!r.ok)
				return null;
			UserInfo userInfo = new Gson().fromJson(r.text, UserInfo.class);
			// A body that parses to null or has no login counts as a failed validation, as do a
			// non-200 answer and any exception.
			if (userInfo == null || userInfo.getLogin() == null || userInfo.getLogin().isEmpty())
				return null;
			// These three fields are overwritten locally, whatever the JSON held.
			userInfo.setRegisteredState(2);
			userInfo.setPhoneNumber(phone);
			userInfo.setDeviceId(deviceId);
			return userInfo;
		} catch (Exception e) {
			return null;
		}
	}

	public static String httpBalance(Context context) {
		Reply r = post(context, true, "balance");
		// Returns the trimmed body whether or not the answer was 200, so on failure the caller
		// gets the error text in place of an amount.
		return r.text.trim();
	}

	public static String httpGetAdvRate(Context context) {
		Reply r = post(context, true, "advrate");
		if (!r.ok)
			return r.text;
		try {
			AdvRate advRate = new AdvRate();
			advRate.setDate(Calendar.getInstance());
			// Parses the body as a float, e.g. "2.5\n" gives 2.5; a non-numeric body throws before
			// setAdvRate, so the stored rate is unchanged and the message below is returned.
			advRate.setRate(Float.parseFloat(r.text.trim()));
			app(context).setAdvRate(advRate);
			// Unlike the other methods, success here is this non-empty word, so callers must
			// compare against it rather than against "".
			return "successed";
		} catch (Exception e) {
			return "Unexpected answer from the server.";
		}
	}

	public static String httpRechargeRequest(Context context, Float amount) {
		// String.valueOf turns 1.25f into "1.25"; a null Float becomes the text "null".
		Reply r = post(context, true, "recharge", "amount", String.valueOf(amount));
		return r.ok ? "" : r.text;
	}

	public static String httpCall(Context context, String contactNumber) {
		try {
			// getMovitNumber runs inside the try, so a failing application lookup gives this
			// message and not an exception.
			Reply r = post(context, true, "call", "from", app(context).getMovitNumber(), "to", contactNumber);
			return r.ok ? "" : r.text;
		} catch (Exception e) {
			return "Cannot reach the server.";
		}
	}

	public static String smsCall(Context context, String contactNumber) {
		try {
			MovitApplication app = app(context);
			UserInfo userInfo = app.getUserInfo();
			// The message is CALL, the Movit number, the contact and the login separated by single
			// spaces; with no stored user getGatewayNumber throws and the message below is
			// returned.
			return sms(userInfo.getGatewayNumber(),
					"CALL " + app.getMovitNumber() + " " + contactNumber + " " + userInfo.getLogin());
		} catch (Exception e) {
			return "SMS could not be sent.";
		}
	}

	public static String smsNotification(Context context, String contactNumber) {
		try {
			// Sends the app's chosen notification text to the given contact number.
			return sms(contactNumber, app(context).getSmsNotificationMessage());
		} catch (Exception e) {
			return "SMS could not be sent.";
		}
	}

	private static MovitApplication app(Context context) {
		return (MovitApplication) context.getApplicationContext();
	}

	private static String sms(String to, String text) {
		// Null, empty or blank numbers are rejected before SmsManager is touched.
		if (to == null || to.trim().isEmpty())
			return "No number to send the SMS to.";
		try {
			// No sent or delivery intents are passed, so "" only means the message was handed to
			// SmsManager, not that it arrived.
			SmsManager.getDefault().sendTextMessage(to, null, text, null, null);
			return "";
		} catch (Exception e) {
			return "SMS could not be sent.";
		}
	}

	/** POSTs the name/value pairs (led by the stored login and password when account is set). */
	private static Reply post(Context context, boolean account, String path, String... params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder form = new StringBuilder();
			// Needs a stored UserInfo; without one the call fails inside the try and reports that
			// the server cannot be reached.
			if (account) {
				UserInfo userInfo = app(context).getUserInfo();
				form.append("login=").append(enc(userInfo.getLogin()))
						.append("&password=").append(enc(userInfo.getPassword()));
			}
			// Reads params as name, value pairs and drops an odd trailing name. Example: an
			// account call with ("amount","1.25") gives login=L&password=P&amount=1.25; without
			// account, ("code","7","phone","1") gives code=7&phone=1.
			for (int i = 0; i + 1 < params.length; i += 2) {
				form.append(form.length() > 0 ? "&" : "").append(enc(params[i])).append('=').append(enc(params[i + 1]));
			}
			String base = context.getResources().getString(R.string.server_url);
			// The path is joined without a separator, so server_url needs its own trailing slash.
			conn = (HttpURLConnection) new URL(base + path).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			int code = conn.getResponseCode();
			// Only 200 counts as success; other codes read the error stream, which may be null and
			// then reads as empty.
			String body = read(code == 200 ? conn.getInputStream() : conn.getErrorStream());
			if (code == 200)
				return new Reply(true, body);
			// An empty error body becomes a generic text, e.g. a bare 500 gives "Server error
			// 500.".
			return new Reply(false, body.trim().isEmpty() ? "Server error " + code + "." : body.trim());
		} catch (Exception e) {
			// Any exception, whether an unknown host, a timeout or a missing user, ends up as this
			// one message.
			return new Reply(false, "Cannot reach the server.");
		} finally {
			// Runs on every path, including after an exception.
			if (conn != null)
				conn.disconnect();
		}
	}

	private static String enc(String s) throws Exception {
		// Null encodes as an empty value, not the text "null"; spaces become + as form encoding
		// requires.
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}

	private static String read(InputStream in) throws Exception {
		if (in == null)
			return "";
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		// Copies 1 KB chunks until read reports no more bytes.
		for (int n; (n = in.read(chunk)) > 0; )
			buf.write(chunk, 0, n);
		in.close();
		// The body is decoded only once all bytes are in, so a multi-byte UTF-8 character split
		// across two chunks stays intact.
		return buf.toString("UTF-8");
	}
}
