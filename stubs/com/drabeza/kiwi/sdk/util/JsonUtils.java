// Replacement of the Kiwi SDK (com.drabeza.kiwi.sdk), written for this project from its callers.
package com.drabeza.kiwi.sdk.util;

import com.drabeza.kiwi.sdk.util.log.KLog;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

import java.io.IOException;

/**
 * JSON reading and writing with one shared Jackson mapper.
 */
public final class JsonUtils {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private JsonUtils() {
	}

	/**
	 * @return the value read from the JSON text, or null when the text is not JSON of that type.
	 */
	public static <T> T readValue(String json, TypeReference<T> type) {
		try {
			return MAPPER.readValue(json, type);
		} catch (IOException e) {
			KLog.e(JsonUtils.class, "KIWI_SDK", "Could not read JSON: {0}", e.getMessage(), e);
			return null;
		}
	}

	public static String writeValue(Object value) throws IOException {
		return MAPPER.writeValueAsString(value);
	}
}
