package com.alvelin;

/**
 * Callbacks for an ad's lifecycle: receipt, failure and click.
 */
public interface AlveLinListener {
	
	// Called when an AD is received successfully
	public void onReceiveAd();

	// Called when failed to receive AD
	public void onFailedReceiveAd();

	// Called when the AD is clicked
	public void onClickAd();
	
}
