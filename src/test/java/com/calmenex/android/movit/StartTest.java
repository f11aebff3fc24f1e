/*
 * Checks the launch path. routeFor stores a user at a registration state, builds MainActivity and
 * returns the activity it started: state 0 goes to stage 1, state 1 to stage 2, and states 2 and 7
 * go to MovitActivity. SplashActivity starts MainActivity after three seconds of looper time. It
 * starts MovitService first only when Movit is armed.
 */
package com.calmenex.android.movit;

import static com.calmenex.android.movit.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher shows the splash, then MainActivity routes by registration state. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void noServiceRunningYet() {
		// A service that an earlier test created stays in the class's static field.
		MovitService.mMovitService = null;
	}

	/**
	 * nextActivity() takes each start off the queue, so repeated calls within one test each see
	 * only their own route.
	 */
	private Class<?> routeFor(int state) throws Exception {
		setRegisteredState(state);
		Robolectric.buildActivity(MainActivity.class).setup();
		return nextActivity();
	}

	@Test
	public void routesByRegistrationState() throws Exception {
		assertEquals(RegistrationStage1Activity.class, routeFor(0));
		assertEquals(RegistrationStage2Activity.class, routeFor(1));
		assertEquals(MovitActivity.class, routeFor(2));
		// A state past 2 also opens the main screen.
		assertEquals(MovitActivity.class, routeFor(7));
	}

	@Test
	public void splashOpensMainAfterItsTime() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		// Movit is not armed, so no service is started.
		assertNull(shadowOf(app()).getNextStartedService());
		// Moves the looper's clock three seconds forward, which runs the splash's delayed start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(MainActivity.class, nextActivity());
	}

	@Test
	public void armedMovitStartsTheServiceFirst() throws Exception {
		app().setMovitEnabled(true);
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertEquals(MovitService.class, classOf(shadowOf(app()).getNextStartedService()));
		// Only the service has started so far; the main screen waits for the delay.
		assertNull(shadowOf(app()).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(MainActivity.class, nextActivity());
	}
}
