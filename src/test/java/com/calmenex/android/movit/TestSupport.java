package com.calmenex.android.movit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.calmenex.android.movit.model.UserInfo;
import com.calmenex.android.movit.tools.Communicator;

import java.util.concurrent.Callable;

import operator.OperatorServer;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: the app, the operator stand-in they run against, and waiting. */
final class TestSupport {

	private static OperatorServer server;

	/** The stand-in server on the port that R.string.server_url names, started once a run. */
	static OperatorServer server() throws Exception {
		if (server == null) {
			server = OperatorServer.start(18080);
		}
		return server;
	}

	static void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	static MovitApplication app() {
		return (MovitApplication) RuntimeEnvironment.getApplication();
	}

	/** Stores a user at this registration state, as the registration screens do. */
	static void setRegisteredState(int state) {
		UserInfo userInfo = new UserInfo();
		userInfo.setRegisteredState(state);
		app().setUserInfo(userInfo);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The class that a start intent names, or null for none. */
	static Class<?> classOf(Intent intent) throws ClassNotFoundException {
		return intent == null ? null : Class.forName(intent.getComponent().getClassName());
	}

	static Class<?> nextActivity() throws ClassNotFoundException {
		return classOf(shadowOf(app()).getNextStartedActivity());
	}

	/** Runs the main looper, with background tasks going on, until the condition holds. */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 45000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Opens an account on the stand-in for this number as registration does, and stores it. */
	static UserInfo register(String number) throws Exception {
		server();
		app().setMyNumber(number);
		Communicator.httpPinRequest("MOV", number, "user@example.com");
		UserInfo userInfo = Communicator.httpPinValidation(app(), server.pinFor(number));
		app().setUserInfo(userInfo);
		return userInfo;
	}
}
