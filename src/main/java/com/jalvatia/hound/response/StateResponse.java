/*
 * Parses a reply that carries only a state; null or empty input leaves state at its prior value,
 * and a missing key sets it to an empty string.
 */
package com.jalvatia.hound.response;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class StateResponse extends BaseResponse {

	@Override
	public void parse(String json) {
		if (TextUtils.isEmpty(json)) {
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(json);
			this.state = jsonObject.optString("state", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
