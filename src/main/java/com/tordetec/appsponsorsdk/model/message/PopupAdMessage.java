/*
 * Text-only MessageCenter message. getMessage returns the constructor's string and getObject
 * always returns null, so receivers get no payload.
 */
package com.tordetec.appsponsorsdk.model.message;

import com.tordetec.appsponsorsdk.messaging.MessageCenter;

/**
 * Message sent through MessageCenter; it carries no payload.
 */
public class PopupAdMessage implements MessageCenter.IMessage {
    private final String mMessage;

    public PopupAdMessage(String message) {
        mMessage = message;
    }

    @Override
    public String getMessage() {
        return mMessage;
    }

    @Override
    public Object getObject() {
        return null;
    }
}
