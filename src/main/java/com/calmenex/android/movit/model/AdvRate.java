/*
 * Value holder pairing a rate with a date; a new instance starts at the current time with a rate
 * of 0.
 */
package com.calmenex.android.movit.model;

import java.util.Calendar;

public class AdvRate {

	private Calendar date;
	
	private float rate;
	
	public AdvRate() {
		super();
		date = Calendar.getInstance();
		rate  = 0.0f;
	}
	
	public Calendar getDate() {
		return date;
	}
	public float getRate() {
		return rate;
	}
	public void setDate(Calendar date) {
		this.date = date;
	}
	public void setRate(float rate) {
		this.rate = rate;
	}

}
