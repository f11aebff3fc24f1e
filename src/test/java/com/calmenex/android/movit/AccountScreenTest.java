/*
 * Drives MovitActivity through the TestSupport helpers. main registers a number, seeds an ad rate
 * of 2.5, opens the screen and waits for the first balance; click taps a view, runs pending
 * main-thread work and returns the newest dialog. Each test then checks what the screen shows,
 * what the app stores and what server() reports.
 */
package com.calmenex.android.movit;

import static com.calmenex.android.movit.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmenex.android.movit.model.AdvRate;
import com.calmenex.android.movit.model.MissedCallItem;
import com.calmenex.android.movit.tools.Communicator;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen (balance, numbers, badge, wallet, ads) against the operator stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest {

	/** The main screen of a registered account, once its first balance has come. */
	private static Activity main(String number) throws Exception {
		register(number);
		AdvRate rate = new AdvRate();
		rate.setRate(2.5f);
		app().setAdvRate(rate);
		Activity a = Robolectric.buildActivity(MovitActivity.class).setup().get();
		// The USD suffix appears once a balance has been shown, so each test starts from a loaded
		// screen.
		waitUntil(() -> text(a, R.id.balanceAmount).endsWith("USD"));
		return a;
	}

	private static Dialog click(View v) {
		v.performClick();
		// Idling the main looper runs the work the click queued, so any dialog it opens exists
		// before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void balanceComesFromTheServer() throws Exception {
		Activity a = main("442079460931");
		// A new account starts at 0.00, which also raises the low-balance toast.
		assertEquals("Balance 0.00 USD", text(a, R.id.balanceTxt));
		assertEquals("Low balance. Please top up by clicking on the wallet icon.",
				ShadowToast.getTextOfLatestToast());
		assertEquals("+44 2079460931", text(a, R.id.myNumber));
		assertEquals("United Kingdom", text(a, R.id.myNumberCountry));
		// Recharges 1.25 directly on the server, then clears the toast so the check below sees
		// only what the refresh raises.
		assertEquals("", Communicator.httpRechargeRequest(app(), 1.25f));
		ShadowToast.reset();
		// Tapping the balance text fetches the balance again, and the new 1.25 shows up.
		click(a.findViewById(R.id.balanceTxt));
		waitUntil(() -> text(a, R.id.balanceAmount).equals("1.25 USD"));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachBannerReceivedEarnsAndCounts() throws Exception {
		Activity a = main("442079460932");
		// One second of simulated time lets the first banner round start; waitUntil covers the
		// background work after it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitUntil(() -> text(a, R.id.counter3).equals("1"));
		for (int id : new int[] { R.id.bannerPlace1, R.id.bannerPlace2, R.id.bannerPlace3 }) {
			assertEquals(1, ((ViewGroup) a.findViewById(id)).getChildCount());
		}
		assertEquals("1", text(a, R.id.counter1));
		assertEquals("1", text(a, R.id.counter2));
		// 0.0075 is what the three received banners earn with the rate of 2.5 seeded in main.
		assertEquals(0.0075f, app().getAdvAmount(), 1e-6);
		assertEquals("0.0075", text(a, R.id.advAmount));
	}

	@Test
	public void earningsOverFiveAreRechargedOnceADay() throws Exception {
		// Earnings of 5.5 are in place before the screen opens.
		app().setAdvAmount(5.5f);
		Activity a = main("442079460933");
		String login = app().getUserInfo().getLogin();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The 5.5 moves to the balance; the 0.0075 left is one banner round, as in the test above.
		waitUntil(() -> text(a, R.id.balanceAmount).equals("5.50 USD"));
		assertEquals(5.5f, server().balanceOf(login), 1e-4);
		assertEquals(0.0075f, app().getAdvAmount(), 1e-4);
		// Earnings pass five again, yet ten more seconds and a second banner round bring no second
		// recharge that day: the server still holds 5.5.
		app().setAdvAmount(6f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("2", text(a, R.id.counter1));
		assertFalse(app().rechargeJobWorking);
		assertEquals(5.5f, server().balanceOf(login), 1e-4);
	}

	@Test
	public void walletMovesEarningsOfAtLeastACent() throws Exception {
		app().setAdvAmount(1.2345f);
		Activity a = main("442079460934");
		Dialog wallet = click(a.findViewById(R.id.wallet));
		// Only whole cents are moved: 1.2345 transfers 1.23 and leaves 0.0045.
		click(wallet.findViewById(R.id.transfer_btn));
		assertFalse(wallet.isShowing());
		waitUntil(() -> text(a, R.id.balanceAmount).equals("1.23 USD"));
		assertEquals(1.23f, server().balanceOf(app().getUserInfo().getLogin()), 1e-4);
		assertEquals(0.0045f, app().getAdvAmount(), 1e-4);
		wallet = click(a.findViewById(R.id.wallet));
		// 0.0045 is under one cent, so the second transfer is refused with a toast and no recharge
		// job stays running.
		click(wallet.findViewById(R.id.transfer_btn));
		assertEquals("Gathered Adv amount should be at least 1 cent. Please try once again later.",
				ShadowToast.getTextOfLatestToast());
		assertFalse(app().rechargeJobWorking);
	}

	@Test
	public void walletTopsUpInTheBrowserOrCancels() throws Exception {
		Activity a = main("442079460935");
		Dialog wallet = click(a.findViewById(R.id.wallet));
		// Cancel closes the wallet without starting any activity.
		click(wallet.findViewById(R.id.cancel_btn));
		assertFalse(wallet.isShowing());
		assertNull(shadowOf(app()).getNextStartedActivity());
		wallet = click(a.findViewById(R.id.wallet));
		click(wallet.findViewById(R.id.creditcard_btn));
		// The card option opens a browser view whose address starts with the top-up page and the
		// account's UID.
		Intent browser = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().startsWith(
				"https://www.topup.example/wallet/TopUp?UID=user@example.com&"));
		assertFalse(wallet.isShowing());
	}

	@Test
	public void closedScreenStartsNoMoreBanners() {
		// No account is registered here; the screen is destroyed right after setup, and after two
		// seconds no banner task may remain.
		ActivityController<MovitActivity> c = Robolectric.buildActivity(MovitActivity.class).setup();
		c.destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(c.get().bannerStartTask);
	}

	@Test
	public void badgeShowsTheMissedCallCount() {
		app().addMissedCall(new MissedCallItem());
		app().addMissedCall(new MissedCallItem());
		Activity a = Robolectric.buildActivity(MovitActivity.class).setup().get();
		View missed = a.findViewById(R.id.missed_calls);
		// The badge is the second child of the missed-calls button's parent layout.
		TextView badge = (TextView) ((ViewGroup) missed.getParent()).getChildAt(1);
		assertEquals("2", badge.getText().toString());
		assertTrue(badge.isShown());
		// The count in the broadcast replaces the badge text rather than adding to it.
		app().sendBroadcast(new Intent(MovitActivity.ACTION_MISSED_CALL).putExtra(MovitActivity.PARAM_COUNT, 5));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("5", badge.getText().toString());
	}
}
