/*
 * Holds a phone number together with the name of its country through plain accessors with no
 * checks; both fields start null.
 */
package com.calmenex.android.movit.model;

public class InternationalNumber {

	private String phoneNumber;

	private String countryName;

	public String getPhoneNumber() {
		return phoneNumber;
	}
	public String getCountryName() {
		return countryName;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

}
