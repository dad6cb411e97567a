package com.google.ads;

/** Stand-in for the Google ads SDK (an ad service, not rebuilt): the ad size. */
public class AdSize {

	/**
	 * In the Google ads SDK, BANNER stands for a 320 by 50 size; here it holds no size at all.
	 */
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
