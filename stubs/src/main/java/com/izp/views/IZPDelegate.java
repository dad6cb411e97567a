package com.izp.views;

/** Stand-in for the IZP SDK (an ad service, not rebuilt): the view's delegate. */
public interface IZPDelegate {
	void errorReport(IZPView izpView, int code, String errorMsg);

	boolean shouldRequestFreshAd(IZPView izpView);

	boolean shouldShowFreshAd(IZPView izpView);

	void willLeaveApplication(IZPView izpView);

	void didShowFreshAd(IZPView izpView);

	void didReceiveFreshAd(IZPView izpView, int count);

	void didStopFullScreenAd(IZPView izpView);
}
