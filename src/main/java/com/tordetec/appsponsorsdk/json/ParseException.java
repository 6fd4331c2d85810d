package com.tordetec.appsponsorsdk.json;

/**
 * Exception thrown when JSON data cannot be read.
 */
public class ParseException extends Exception {
	public ParseException() {
		super();
	}

	public ParseException(String message, Throwable cause) {
		super(message, cause);
	}

	public ParseException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * Wraps a lower-level cause, as getTrackUrls does with JSONException.
	 */
	public ParseException(Throwable throwable) {
		super(throwable);
	}
}
