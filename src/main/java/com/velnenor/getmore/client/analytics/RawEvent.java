package com.velnenor.getmore.client.analytics;

public class RawEvent {

    public final long timestamp;
    public final byte[] data;
    public final int kind;

    public RawEvent(long timestamp, byte[] data, int kind) {
        this.timestamp = timestamp;
        // The data is copied so later changes to the caller's array do not affect this event; null
        // data throws NullPointerException.
        this.data = new byte[data.length];
        this.kind = kind;
        System.arraycopy(data, 0, this.data, 0, data.length);
    }

}
