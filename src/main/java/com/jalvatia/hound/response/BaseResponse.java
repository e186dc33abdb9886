/*
 * Base for server replies: subclasses fill state from the reply's JSON, and it stays "0" until a
 * parse sets it.
 */
package com.jalvatia.hound.response;

public abstract class BaseResponse {

	protected String state = "0";
	
	/**
	 * 解析响应字符串
	 * @param response
	 */
	public abstract void parse(String response);

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
}
