/* Stand-in for the Smaato ad SDK, which fronts an ad service and is not rebuilt here: only the members the app calls. */
package com.smaato.soma;

import com.smaato.soma.bannerutilities.constant.BannerStatus;

public interface ReceivedBannerInterface {
	BannerStatus getStatus();
	String getErrorMessage();
}
