/*
 * A mutable bean for one input event. It carries a type code, a timestamp, a sequence number and
 * an optional touch payload, each set and read through plain accessors.
 */
package com.belriza.api.model;

/**
 * One input event sent to the streamed app's VM.
 */
public class CVMEvent {
    private int type;
    private long timestamp;
    private int sequence;
    /**
     * Stays null until setTouchEvent is called, and nothing here ties it to the type code.
     */
    private CVMTouchEvent touchEvent;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public CVMTouchEvent getTouchEvent() {
        return touchEvent;
    }

    public void setTouchEvent(CVMTouchEvent touchEvent) {
        this.touchEvent = touchEvent;
    }
}
