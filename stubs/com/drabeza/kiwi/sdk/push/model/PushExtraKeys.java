// Replacement of the Kiwi SDK (com.drabeza.kiwi.sdk), written for this project from its callers.
package com.drabeza.kiwi.sdk.push.model;

/**
 * The extras a push intent carries.
 */
public enum PushExtraKeys {

	TITLE("title"),
	MESSAGE("message"),
	/** JSON object of string parameters, e.g. the landing page's "url". */
	JSON_EXTRA("data_json");

	private final String key;

	PushExtraKeys(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
