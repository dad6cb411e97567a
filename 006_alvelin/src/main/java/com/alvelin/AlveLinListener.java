package com.alvelin;

/**
 * Listen for AlveLin banners’ ad events
 */
public interface AlveLinListener {

    /**
     * Called when an ad is successfully received from AlveLin Servers
     */
    void onReceiveAd();

    /**
     * Called when an ad fails to be received from AlveLin Servers
     */
    void onFailedReceiveAd();

    /**
     * Called when an ad is clicked
     */
    void onClickAd();
}
