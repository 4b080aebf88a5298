// Replacement of the Kiwi SDK (com.drabeza.kiwi.sdk), written for this project from its callers.
package com.drabeza.kiwi.sdk.media.model;

/**
 * The campaign an install came from, for media attribution.
 */
public class MediaInfo {

	private String campaignId;
	private String campaignNetwork;
	private String rawMediaInformation;

	public MediaInfo withCampaignId(String campaignId) {
		this.campaignId = campaignId;
		return this;
	}

	public MediaInfo withCampaignNetwork(String campaignNetwork) {
		this.campaignNetwork = campaignNetwork;
		return this;
	}

	public MediaInfo withRawMediaInformation(String rawMediaInformation) {
		this.rawMediaInformation = rawMediaInformation;
		return this;
	}

	@Override
	public String toString() {
		return "MediaInfo{campaignId=" + campaignId + ", campaignNetwork=" + campaignNetwork
				+ ", rawMediaInformation=" + rawMediaInformation + "}";
	}
}
