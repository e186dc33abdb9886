/*
 * Checked exception carrying one of the negative error codes below, which toString reports; no
 * message is passed to Exception, so getMessage() returns null.
 */
package com.jalvatia.hound.exception;

public class PBException extends Exception {

	public static final int NETWORK_ERROR = -300;
	public static final int STATE_ERROR = -400;
	public static final int RETURN_NULL = -500;
	public static final int LESS_THAN_SDK_VERSION = -700;
	
	private int errorCode;
	
	public PBException(int errorCode) {
		this.errorCode = errorCode;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	
	@Override
	public String toString() {
		return "[PBException]  errorCode:" + errorCode;
	}
}
