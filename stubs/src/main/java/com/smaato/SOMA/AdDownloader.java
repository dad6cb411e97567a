package com.smaato.SOMA;

/** Stand-in for the Smaato SOMA SDK (an ad service, not rebuilt): the downloader that answers. */
public class AdDownloader {

	/** The kinds of banner. */
	public enum MediaType {
		TXT, IMG, SKY
	}
}
