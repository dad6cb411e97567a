package com.smaato.SOMA;

/** Stand-in for the Smaato SOMA SDK (an ad service, not rebuilt): the banner listener. */
public interface AdListener {
	void onFailedToReceiveAd(AdDownloader downloader, ErrorCode errorCode);

	void onReceiveAd(AdDownloader downloader, SOMAReceivedBanner banner);
}
