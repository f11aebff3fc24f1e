/*
 * Stand-in for the device's hidden telephony interface, so that MovitService compiles: it declares
 * only the endCall() that MovitService.dropCall calls. At run time the platform's own class is loaded.
 */
package com.android.internal.telephony;

public interface ITelephony {
	boolean endCall();
}
