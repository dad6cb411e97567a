package com.baidu.mobads;

/** Stand-in for the Baidu mobads SDK (an ad service, not rebuilt): the ad kinds. */
public enum AdType {
	TEXT, IMAGE
}
