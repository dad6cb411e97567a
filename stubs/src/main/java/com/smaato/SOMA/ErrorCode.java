package com.smaato.SOMA;

/** Stand-in for the Smaato SOMA SDK (an ad service, not rebuilt): why no banner came. */
public class ErrorCode {
}
