/* Stand-in for the Smaato ad SDK, which fronts an ad service and is not rebuilt here: only the members the app calls. */
package com.smaato.soma.bannerutilities.constant;

public enum BannerStatus {
	SUCCESS, ERROR
}
