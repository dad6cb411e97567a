package com.smaato.SOMA;

/** Stand-in for the Smaato SOMA SDK (an ad service, not rebuilt): a received banner. */
public class SOMAReceivedBanner {
}
