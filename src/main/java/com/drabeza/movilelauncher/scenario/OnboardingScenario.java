/*
 * Reads onboarding switches from a scenario fetched through the SDK on the application object,
 * seeding it with the bundled raw scenario when the user has none yet. Each query reloads the
 * scenario for the current locale and reads one parameter, returning a fixed default when the
 * scenario, its parameters or the key are missing. Boolean values go through Boolean.parseBoolean,
 * so any text other than a case-insensitive true reads as false.
 */
package com.drabeza.movilelauncher.scenario;

import android.text.TextUtils;

import com.drabeza.kiwi.sdk.api.model.Scenario;
import com.drabeza.kiwi.sdk.api.model.ScenarioParameters;
import com.drabeza.movilelauncher.AppApplication;
import com.themeboxapp.launcher.R;

public class OnboardingScenario {

	private final static Long scenarioId = 802L;

	public static Scenario loadScenario() {
		// The embedded scenario is installed only when the user has none, so a stored scenario is
		// not replaced here.
		if (!AppApplication.kiwiSdk.user().hasScenario()) {
			AppApplication.kiwiSdk.user().useEmbeddedScenario(scenarioId, R.raw.scenario);
		}

		Scenario scenario = null;
		try {
			// get() waits for the SDK result; any exception leaves scenario null, which makes
			// getScenarioParameters return null and each query fall back to its default.
			scenario = AppApplication.kiwiSdk.user().retrieveLocalScenario(getLocale()).get();
		} catch (Exception e) {
		}

		return scenario;
	}

	private static String getLocale() {
		final String locale = AppApplication.appContext.getResources().getConfiguration().locale.toString();
		// An empty locale string falls back to en_US, the same language_COUNTRY form that
		// Locale.toString gives, such as fr_FR.
		return TextUtils.isEmpty(locale) ? "en_US" : locale;
	}

	private static ScenarioParameters getScenarioParameters() {

		ScenarioParameters parameters = null;

		Scenario scenario = loadScenario();
		if (scenario != null) {

			parameters = scenario.getParameters();

		}

		return parameters;
	}

	public static boolean shouldShowWelcome() {

		boolean show = true;

		ScenarioParameters parameters = getScenarioParameters();
		if (parameters != null) {
			if (parameters.containsKey("show_onboading_step_welcome")) {
				show = Boolean.parseBoolean(parameters.get("show_onboading_step_welcome"));
			}
		}

		return show;
	}

	public static boolean shouldSuggestDefaultLauncher() {

		boolean show = true;

		ScenarioParameters parameters = getScenarioParameters();
		if (parameters != null) {
			if (parameters.containsKey("show_onboading_step_suggest_default_launcher")) {
				show = Boolean.parseBoolean(parameters.get("show_onboading_step_suggest_default_launcher"));
			}
		}

		return show;
	}

	public static boolean shouldShowOrganizedFolders() {

		boolean show = true;

		ScenarioParameters parameters = getScenarioParameters();
		if (parameters != null) {
			if (parameters.containsKey("show_onboading_step_organized_folders")) {
				show = Boolean.parseBoolean(parameters.get("show_onboading_step_organized_folders"));
			}
		}

		return show;
	}

	public static boolean isPlaceholderStepShown() {
		return false;
	}

	public static boolean shouldShowStoreStepFromOnboarding() {

		// Unlike the three steps above, both store steps default to hidden.
		boolean show = false;

		ScenarioParameters parameters = getScenarioParameters();
		if (parameters != null) {
			if (parameters.containsKey("show_themestore_onboading_step_from_onboarding")) {
				show = Boolean.parseBoolean(parameters.get("show_themestore_onboading_step_from_onboarding"));
			}
		}

		return show;
	}

	public static boolean shouldShowStoreFirstOpenStep() {

		boolean show = false;

		ScenarioParameters parameters = getScenarioParameters();
		if (parameters != null) {
			if (parameters.containsKey("show_themestore_onboading_step_first_store_open")) {
				show = Boolean.parseBoolean(parameters.get("show_themestore_onboading_step_first_store_open"));
			}
		}

		return show;
	}

	public static int getSmartFoldersPage() {

		int smartFoldersPage = 2;

		ScenarioParameters parameters = getScenarioParameters();
		if (parameters != null) {
			if (parameters.containsKey("smart_folders_page")) {
				try {
					smartFoldersPage = Integer.parseInt(parameters.get("smart_folders_page"));
				} catch (final NumberFormatException e) {
				}
				// A missing or unparsable value keeps 2, and a parsed 0 is also mapped to 2; other
				// numbers, negatives included, pass through. Example: "3" gives 3, while "abc" and
				// "0" both give 2.
				if (smartFoldersPage == 0) {
					smartFoldersPage = 2;
				}
			}
		}

		return smartFoldersPage;
	}

	public static String getDefaultLayoutJson() {
		// Default simple layout
		return "[{\"type\":\"widget\",\"positionX\":0,\"positionY\":0,\"page\":1,\"widget_code\":0},"
				+ "{\"type\":\"activity\",\"positionX\":0,\"positionY\":3,\"page\":1,\"app\":[\"ThemeStoreActivity\"]},"
				+ "{\"type\":\"activity\",\"positionX\":1,\"positionY\":3,\"page\":1,\"app\":[\"PreferencesActivity\"]},"
				+ "{\"type\":\"activity\",\"positionX\":2,\"positionY\":3,\"page\":1,\"app\":[\"SupportFeedbackActivity\"]},"
				+ "{\"type\":\"activity\",\"positionX\":3,\"positionY\":3,\"page\":1,\"app\":[\"MemoryCleanerActivity\"]}]";
	}

}
