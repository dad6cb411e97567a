package com.google.ads;

import java.util.Set;

/** Stand-in for the Google ads SDK (an ad service, not rebuilt): a request with its targeting. */
public class AdRequest {

	public enum Gender {
		MALE, FEMALE
	}

	/** Why no ad came: here only a missing ad unit id. */
	public enum ErrorCode {
		/**
		 * The Google ads SDK has no NO_KEY; its codes include INVALID_REQUEST, NO_FILL,
		 * NETWORK_ERROR and INTERNAL_ERROR.
		 */
		NO_KEY
	}

	Gender gender;
	Set<String> keywords;

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public void setKeywords(Set<String> keywords) {
		this.keywords = keywords;
	}
}
