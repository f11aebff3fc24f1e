package com.calmenex.android.movit;

import static com.calmenex.android.movit.TestSupport.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calmenex.android.movit.model.UserInfo;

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
		UserInfo userInfo = new UserInfo();
		userInfo.setRegisteredState(2);
		app().setUserInfo(userInfo);
		screen = Robolectric.buildActivity(MovitActivity.class).setup().get();
	}

	private void tap(int... cells) {
		AdapterView<?> pad = screen.findViewById(R.id.lvDialPad);
		for (int cell : cells) {
			pad.performItemClick(pad.getChildAt(cell), cell, cell);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String serviceOf(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void dialpadBuildsNumberWithCountry() {
		tap(3, 3, 1, 10);
		assertEquals("+44 20", text(R.id.movitNumber));
		assertEquals("United Kingdom", text(R.id.movitCountry));
		tap(11);
		assertEquals("+44 2", text(R.id.movitNumber));
		screen.findViewById(R.id.clear).performClick();
		assertEquals("", text(R.id.movitNumber));
		assertEquals("", text(R.id.movitCountry));
	}

	@Test
	public void numberWithoutPlusIsRefused() {
		tap(8, 8, 8);
		assertEquals("999", text(R.id.movitNumber));
		screen.findViewById(R.id.movitButton).performClick();
		assertNotNull(((TextView) screen.findViewById(R.id.movitNumber)).getError());
		assertFalse(app().isMovitEnabled());
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void armsAndDisarms() {
		tap(3, 3, 1, 10);
		screen.findViewById(R.id.movitButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("4420", app().getMovitNumber());
		assertTrue(app().isMovitEnabled());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(MovitService.class.getName(), serviceOf(shadowOf(app()).getNextStartedService()));
		screen.findViewById(R.id.movitButton).performClick();
		assertFalse(app().isMovitEnabled());
		assertEquals(MovitService.class.getName(), serviceOf(shadowOf(app()).getNextStoppedService()));
	}

	@Test
	public void dndCellOpensSmsPickerAndStartsService() {
		tap(9);
		assertTrue(app().isDndEnabled());
		assertTrue(screen.getFragmentManager().findFragmentByTag("SelectSMS") instanceof SelectDndSMSDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(MovitService.class.getName(), serviceOf(shadowOf(app()).getNextStartedService()));
	}

	@Test
	public void pickerTapStoresTheReply() {
		tap(9);
		Dialog picker = ShadowDialog.getLatestDialog();
		AdapterView<?> list = picker.findViewById(R.id.listView);
		list.performItemClick(list.getChildAt(2), 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, app().getSmSNotificationId());
		assertEquals(screen.getResources().getStringArray(R.array.dnd_sms_strings)[2],
				app().getSmsNotificationMessage());
		assertFalse(picker.isShowing());
	}
}
