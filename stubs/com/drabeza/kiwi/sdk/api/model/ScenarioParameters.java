// Replacement of the Kiwi SDK (com.drabeza.kiwi.sdk), written for this project from its callers.
package com.drabeza.kiwi.sdk.api.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters of a scenario, each value as text ("true", "2"...).
 */
public class ScenarioParameters {

	private final Map<String, String> values = new HashMap<String, String>();

	public ScenarioParameters(Map<String, ?> parameters) {
		for (Map.Entry<String, ?> entry : parameters.entrySet()) {
			values.put(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
		}
	}

	public boolean containsKey(String key) {
		return values.containsKey(key);
	}

	public String get(String key) {
		return values.get(key);
	}
}
