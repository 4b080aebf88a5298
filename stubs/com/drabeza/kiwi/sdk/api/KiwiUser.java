// Replacement of the Kiwi SDK (com.drabeza.kiwi.sdk), written for this project from its callers.
package com.drabeza.kiwi.sdk.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.drabeza.kiwi.sdk.api.model.Scenario;
import com.drabeza.kiwi.sdk.api.model.ScenarioParameters;
import com.drabeza.kiwi.sdk.api.model.UserInfo;
import com.drabeza.kiwi.sdk.util.JsonUtils;
import com.drabeza.kiwi.sdk.util.log.KLog;

import org.codehaus.jackson.type.TypeReference;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * The user's data kept on the device: the install id, the scenario and the device information.
 * A scenario is a flat JSON object of parameters, e.g. {"smart_folders_page": "2"}.
 */
public class KiwiUser {

	private static final String PREFS = "kiwi_sdk";
	private static final String KEY_SCENARIO_ID = "scenario_id";
	private static final String KEY_SCENARIO = "scenario_json";
	private static final String KEY_INSTALL_ID = "app_install_id";
	private static final TypeReference<Map<String, Object>> parametersType = new TypeReference<Map<String, Object>>() {};

	private final Context context;
	private final SharedPreferences prefs;

	KiwiUser(Context context) {
		this.context = context;
		this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public boolean hasScenario() {
		return prefs.contains(KEY_SCENARIO);
	}

	/**
	 * Stores the scenario read from a raw resource holding its JSON, under the given id. A
	 * resource that can't be read or isn't a JSON object leaves the stored scenario as it was.
	 */
	public void useEmbeddedScenario(Long scenarioId, int rawResId) {
		try {
			final String json = readRaw(rawResId);
			if (JsonUtils.readValue(json, parametersType) != null) {
				final SharedPreferences.Editor editor = prefs.edit().putString(KEY_SCENARIO, json);
				if (scenarioId != null) {
					editor.putLong(KEY_SCENARIO_ID, scenarioId);
				}
				editor.apply();
			}
		} catch (IOException e) {
			KLog.e(this, KiwiSDK.TAG, "Could not read the embedded scenario: {0}", e.getMessage(), e);
		}
	}

	/**
	 * @return the stored scenario (the same for every locale); get() gives null when none is
	 *         stored.
	 */
	public Future<Scenario> retrieveLocalScenario(String locale) {
		return done(new Callable<Scenario>() {
			@Override
			public Scenario call() {
				final String json = prefs.getString(KEY_SCENARIO, null);
				final Map<String, Object> parameters = json == null ? null : JsonUtils.readValue(json, parametersType);
				return parameters == null ? null : new Scenario(new ScenarioParameters(parameters));
			}
		});
	}

	public Future<UserInfo> retrieveLocalInformation() {
		return done(new Callable<UserInfo>() {
			@Override
			public UserInfo call() {
				final Long scenarioId = prefs.contains(KEY_SCENARIO_ID) ? prefs.getLong(KEY_SCENARIO_ID, 0) : null;
				return new UserInfo(context, getAppInstallId(), KiwiSDK.VERSION, scenarioId);
			}
		});
	}

	/**
	 * A random id made on first use and kept for the life of the install.
	 */
	private String getAppInstallId() {
		String id = prefs.getString(KEY_INSTALL_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_INSTALL_ID, id).apply();
		}
		return id;
	}

	private String readRaw(int rawResId) throws IOException {
		final InputStream in = context.getResources().openRawResource(rawResId);
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Local reads are quick, so the work runs here and the Future is already done.
	 */
	private static <T> Future<T> done(Callable<T> work) {
		final FutureTask<T> task = new FutureTask<T>(work);
		task.run();
		return task;
	}
}
