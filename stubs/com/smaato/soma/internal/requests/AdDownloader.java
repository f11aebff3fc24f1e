/* Stand-in for the Smaato ad SDK, which fronts an ad service and is not rebuilt here: only the members the app calls. */
package com.smaato.soma.internal.requests;

import com.smaato.soma.AdDownloaderInterface;
import com.smaato.soma.BannerView;

/** Loads for one banner view; the app reads mBaseView by reflection to tell which banner paid. */
public class AdDownloader implements AdDownloaderInterface {
	private final BannerView mBaseView;

	public AdDownloader(BannerView baseView) {
		mBaseView = baseView;
	}
}
