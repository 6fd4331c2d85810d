/*
 * Callbacks that follow an ad from loading or failing, through caching and showing, to its close.
 * DisappearReason tells a click from a close.
 */
package com.tordetec.appsponsorsdk;

/**
 * Hears an ad's loading and display steps.
 */
public interface PopupAdListener {
    enum DisappearReason {
        UserClicked,
        UserClosed
    }

    void popoverDidFailToLoadWithError(Exception error);

    void didCacheInterstitial();

    void willAppear();

    void willDisappear(DisappearReason reason);

    void onRewardedAdFinished();
}
