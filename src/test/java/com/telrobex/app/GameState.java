/*
 * Sets GameActivity's static fields back to fresh-process values: both flags false, the song map
 * empty, the receiver null and the pending action NONE.
 */
package com.telrobex.app;

/**
 * Puts GameActivity's static state back as a fresh process has it, between tests that share one.
 */
public final class GameState {
    private GameState() {
    }

    public static void reset() {
        GameActivity._isAmazonInstall = false;
        GameActivity._appPaused = false;
        GameActivity.songMap.clear();
        GameActivity.wakeupReceiver = null;
        GameActivity.fbAction = GameActivity.FacebookAction.NONE;
    }
}
