/*
 * Holds a registered account as Gson fills it from the server's JSON in
 * Communicator.httpPinValidation, which then sets the registered state, phone number and device ID
 * locally. Communicator.post sends the login and password with every account request, and
 * Communicator.smsCall uses the gateway number and login.
 */
package com.calmenex.android.movit.model;

public class UserInfo {

	private String login;

	private String password;

	private String gatewayNumber;

	private String phoneNumber;

	private String userName;

	private String deviceId;

	private String webLogin;

	private String webPswd;

	/**
	 * Plain int with no named values here; it starts at 0, and httpPinValidation sets it to 2
	 * after a valid PIN.
	 */
	private int registeredState;

	public String getLogin() {
		return login;
	}
	public void setLogin(String login) {
		this.login = login;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getGatewayNumber() {
		return gatewayNumber;
	}
	public void setGatewayNumber(String gatewayNumber) {
		this.gatewayNumber = gatewayNumber;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public String getWebLogin() {
		return webLogin;
	}
	public void setWebLogin(String webLogin) {
		this.webLogin = webLogin;
	}
	public String getWebPswd() {
		return webPswd;
	}
	public void setWebPswd(String webPswd) {
		this.webPswd = webPswd;
	}
	public int getRegisteredState() {
		return registeredState;
	}
	public void setRegisteredState(int registeredState) {
		this.registeredState = registeredState;
	}

}
