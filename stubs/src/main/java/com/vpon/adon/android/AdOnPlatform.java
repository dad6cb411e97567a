package com.vpon.adon.android;

/** Stand-in for the Vpon SDK (an ad service, not rebuilt): the platform. */
public enum AdOnPlatform {
	CN
}
