/* Stand-in for the Facebook SDK, which fronts Facebook's services and is not rebuilt here: it only logs. */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
	public static void sdkInitialize(Context context) {
		Log.i("FacebookSdk", "sdkInitialize " + context.getPackageName());
	}
}
