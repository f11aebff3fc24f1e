/*
 * Each test opens MovitActivity for a user in registered state 2 and works its dial pad by
 * position. tap clicks cells by index, one item click each, then idles the main looper so the
 * screen updates before the assertions.
 */
package com.calmenex.android.movit;

import static com.calmenex.android.movit.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Dialpad, arm and disarm, DND toggle and SMS picker on the main screen of a registered user. */
@RunWith(RobolectricTestRunner.class)
public class DialpadTest {

	private MovitActivity screen;

	@Before
	public void openMainScreen() {
		setRegisteredState(2);
		screen = Robolectric.buildActivity(MovitActivity.class).setup().get();
	}

	private void tap(int... cells) {
		// Cells are looked up by child index, so setup must already have laid out the pad for
		// getChildAt to return them.
		AdapterView<?> pad = screen.findViewById(R.id.lvDialPad);
		for (int cell : cells) {
			pad.performItemClick(pad.getChildAt(cell), cell, cell);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dialpadBuildsNumberWithCountry() {
		// Cells 3, 3, 1 and 10 give the number shown as +44 20, enough for the country to be
		// recognised.
		tap(3, 3, 1, 10);
		assertEquals("+44 20", text(screen, R.id.movitNumber));
		assertEquals("United Kingdom", text(screen, R.id.movitCountry));
		// Cell 11 removes the last digit; Clear then empties both the number and the country.
		tap(11);
		assertEquals("+44 2", text(screen, R.id.movitNumber));
		screen.findViewById(R.id.clear).performClick();
		assertEquals("", text(screen, R.id.movitNumber));
		assertEquals("", text(screen, R.id.movitCountry));
	}

	@Test
	public void numberWithoutPlusIsRefused() {
		tap(8, 8, 8);
		assertEquals("999", text(screen, R.id.movitNumber));
		// A number without a leading plus gets an error on the field and neither arms the app nor
		// starts the service.
		screen.findViewById(R.id.movitButton).performClick();
		assertNotNull(((TextView) screen.findViewById(R.id.movitNumber)).getError());
		assertFalse(app().isMovitEnabled());
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void armsAndDisarms() throws Exception {
		tap(3, 3, 1, 10);
		screen.findViewById(R.id.movitButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The stored number has no plus and no space.
		assertEquals("4420", app().getMovitNumber());
		assertTrue(app().isMovitEnabled());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(MovitService.class, classOf(shadowOf(app()).getNextStartedService()));
		// A second press on the same button disarms and stops the service.
		screen.findViewById(R.id.movitButton).performClick();
		assertFalse(app().isMovitEnabled());
		assertEquals(MovitService.class, classOf(shadowOf(app()).getNextStoppedService()));
	}

	@Test
	public void dndCellOpensSmsPickerAndStartsService() throws Exception {
		// Cell 9 turns on do-not-disturb, opens the SelectSMS picker and starts the service.
		tap(9);
		assertTrue(app().isDndEnabled());
		assertTrue(screen.getFragmentManager().findFragmentByTag("SelectSMS") instanceof SelectDndSMSDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(MovitService.class, classOf(shadowOf(app()).getNextStartedService()));
	}

	@Test
	public void pickerTapStoresTheReply() {
		tap(9);
		Dialog picker = ShadowDialog.getLatestDialog();
		AdapterView<?> list = picker.findViewById(R.id.listView);
		// Picking position 2 stores both the index and the matching reply text, then closes the
		// picker.
		list.performItemClick(list.getChildAt(2), 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, app().getSmSNotificationId());
		assertEquals(screen.getResources().getStringArray(R.array.dnd_sms_strings)[2],
				app().getSmsNotificationMessage());
		assertFalse(picker.isShowing());
	}
}
