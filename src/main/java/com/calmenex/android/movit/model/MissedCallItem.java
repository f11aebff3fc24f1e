/*
 * Records one missed call: caller name and number, set after construction, and a Calendar fixed at
 * creation time that has no setter.
 */
package com.calmenex.android.movit.model;

import java.util.Calendar;

public class MissedCallItem {

	private String name;

	private String number;

	private Calendar date;

	public MissedCallItem() {
		super();
		date = Calendar.getInstance();
	}

	public String getName() {
		return name;
	}
	public String getNumber() {
		return number;
	}
	public Calendar getDate() {
		return date;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setNumber(String number) {
		this.number = number;
	}

}
