package com.adwo.adsdk;

/** Stand-in for the Adwo SDK (an ad service, not rebuilt): why no ad came. */
public class ErrorCode {

	private final String error;

	ErrorCode(String error) {
		this.error = error;
	}

	public String getErrorString() {
		return error;
	}
}
