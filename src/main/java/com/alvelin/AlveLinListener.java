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

    /**
     * Called when an ad is about to be requested from a network
     */
    default void onRequestAd() {
    }

    /**
     * Called on the first click on the ad that is shown
     */
    default void onRealClickAd() {
    }

    /**
     * Called when an ad's dialog is closed
     */
    default void onCloseMogoDialog() {
    }
}
