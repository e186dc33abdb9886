/*
 * Reads an update-check reply into state and the update's url, version, description, message, size
 * and title strings.
 */
package com.jalvatia.hound.response;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdateResponse extends BaseResponse {

	private String url;
	private String version;
	private String desc;
	private String msg;
	private String size;
	private String title;

	/**
	 * Any absent key becomes an empty string, and the size comes from the sizeof key. If the text
	 * is not valid JSON, the constructor throws before any field is set, so the object keeps its
	 * prior values: state "0" and null fields on a new one. There is no empty-input check here.
	 */
	@Override
	public void parse(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			this.state = jsonObject.optString("state", "");
			this.url = jsonObject.optString("url", "");
			this.version = jsonObject.optString("version", "");
			this.desc = jsonObject.optString("desc", "");
			this.msg = jsonObject.optString("msg", "");
			this.size = jsonObject.optString("sizeof", "");
			this.title = jsonObject.optString("title", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getTitle() {
		return title;
	}
}
