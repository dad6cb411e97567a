package com.adwo.adsdk;

import java.io.Serializable;

/** Stand-in for the Adwo SDK (an ad service, not rebuilt): a loaded full-screen ad. */
public class FSAd implements Serializable {

	final String pid;

	FSAd(String pid) {
		this.pid = pid;
	}
}
