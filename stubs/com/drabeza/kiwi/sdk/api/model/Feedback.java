// Replacement of the Kiwi SDK (com.drabeza.kiwi.sdk), written for this project from its callers.
package com.drabeza.kiwi.sdk.api.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A user's feedback, built with the with* methods and sent by KiwiSDK.feedback().track.
 */
public class Feedback {

	private String email;
	private String comment;
	private int recommend;
	private int like;
	private boolean needResponse;
	private String extraInfo;

	public Feedback withEmail(String email) {
		this.email = email;
		return this;
	}

	public Feedback withComment(String comment) {
		this.comment = comment;
		return this;
	}

	public Feedback withRecommend(int recommend) {
		this.recommend = recommend;
		return this;
	}

	public Feedback withLike(int like) {
		this.like = like;
		return this;
	}

	public Feedback withNeedResponse(boolean needResponse) {
		this.needResponse = needResponse;
		return this;
	}

	public Feedback withExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
		return this;
	}

	/**
	 * The fields as the JSON object the feedback server receives.
	 */
	public Map<String, Object> toMap() {
		final Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("email", email);
		map.put("comment", comment);
		map.put("recommend", recommend);
		map.put("like", like);
		map.put("needResponse", needResponse);
		map.put("extraInfo", extraInfo);
		return map;
	}
}
