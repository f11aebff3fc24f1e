/* Stand-in for the Smaato ad SDK, which fronts an ad service and is not rebuilt here: only the members the app calls. */
package com.smaato.soma;

public class AdSettings {
	private long publisherId;
	private long adspaceId;
	private AdDimension adDimension = AdDimension.DEFAULT;
	private boolean dimensionStrict;

	public void setPublisherId(long publisherId) {
		this.publisherId = publisherId;
	}
	public void setAdspaceId(long adspaceId) {
		this.adspaceId = adspaceId;
	}
	public void setAdDimension(AdDimension adDimension) {
		this.adDimension = adDimension;
	}
	public void setDimensionStrict(boolean dimensionStrict) {
		this.dimensionStrict = dimensionStrict;
	}
}
