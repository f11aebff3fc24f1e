/*
 * Checks MovitApplication's number formatting and its missed-call store. Numbers with a known
 * country code get a '+', the code, a space and the other digits, plus a country name. Other
 * numbers keep only their digits and get an empty name. Stored calls come back newest first with
 * their dates.
 */
package com.calmenex.android.movit;

import static com.calmenex.android.movit.TestSupport.app;
import static org.junit.Assert.assertEquals;

import com.calmenex.android.movit.model.InternationalNumber;
import com.calmenex.android.movit.model.MissedCallItem;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The number formatting and missed-call store the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class NumbersTest {

	@Test
	public void formatsByCountryCode() {
		// The spaces after the country code are dropped: "+44 20 7946 0000" becomes "+44
		// 2079460000".
		InternationalNumber known = app().formatNumber("+44 20 7946 0000");
		assertEquals("+44 2079460000", known.getPhoneNumber());
		assertEquals("United Kingdom", known.getCountryName());
		// No leading '+', so no country is found: only the digits are kept and the name is "".
		InternationalNumber unknown = app().formatNumber("999 123");
		assertEquals("999123", unknown.getPhoneNumber());
		assertEquals("", unknown.getCountryName());
	}

	@Test
	public void missedCallsComeBackNewestFirst() {
		MissedCallItem first = new MissedCallItem();
		first.setName("Ann");
		first.setNumber("442079460000");
		app().addMissedCall(first);
		MissedCallItem second = new MissedCallItem();
		second.setName("Bob");
		second.setNumber("15550100");
		app().addMissedCall(second);
		List<MissedCallItem> calls = app().getMissedCalls();
		assertEquals(2, calls.size());
		assertEquals("Bob", calls.get(0).getName());
		assertEquals("15550100", calls.get(0).getNumber());
		assertEquals("Ann", calls.get(1).getName());
		assertEquals("442079460000", calls.get(1).getNumber());
		// Compared in whole seconds, so the store only has to keep the date to the second.
		assertEquals(first.getDate().getTimeInMillis() / 1000,
				calls.get(1).getDate().getTimeInMillis() / 1000);
	}
}
