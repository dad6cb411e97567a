package com.lmmob.ad.sdk;

/** Stand-in for the LmMob SDK (an ad service, not rebuilt): the banner listener, in its spelling. */
public interface LmMobAdRequestListener {
	void adRecieveSuccess();

	void adRecieveFailure();
}
