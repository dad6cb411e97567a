package com.fractalist.android.ads;

/** Stand-in for the Fractalist SDK (an ad service, not rebuilt): told when a full-screen ad closes. */
public interface FullScreenAdCloseListener {
	void fullScreenAdClose(boolean closed);
}
