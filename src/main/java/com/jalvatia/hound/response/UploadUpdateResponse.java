/*
 * Parses a reply holding a state plus two values read as strings: the up key goes into upload and
 * the update key into update.
 */
package com.jalvatia.hound.response;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadUpdateResponse extends BaseResponse {

	private String upload;
	private String update;

	/**
	 * Null or empty input returns at once, and invalid JSON is printed; both leave every field as
	 * it was, while absent keys become empty strings.
	 */
	@Override
	public void parse(String json) {
		if (TextUtils.isEmpty(json)) {
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(json);
			this.state = jsonObject.optString("state", "");
			this.upload = jsonObject.optString("up", "");
			this.update = jsonObject.optString("update", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getUpload() {
		return upload;
	}

	public void setUpload(String upload) {
		this.upload = upload;
	}

	public String getUpdate() {
		return update;
	}

	public void setUpdate(String update) {
		this.update = update;
	}
}
