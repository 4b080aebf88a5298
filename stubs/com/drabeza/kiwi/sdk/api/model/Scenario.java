// Replacement of the Kiwi SDK (com.drabeza.kiwi.sdk), written for this project from its callers.
package com.drabeza.kiwi.sdk.api.model;

/**
 * A scenario: the switches the app reads.
 */
public class Scenario {

	private final ScenarioParameters parameters;

	public Scenario(ScenarioParameters parameters) {
		this.parameters = parameters;
	}

	public ScenarioParameters getParameters() {
		return parameters;
	}
}
