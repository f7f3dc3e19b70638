package com.velnenor.getmore.client.analytics;

public class RawEvent {

    public final long timestamp;
    public final byte[] data;
    public final int count;

    public RawEvent(long timestamp, byte[] data, int count) {
        this.timestamp = timestamp;
        // Copies the array so later changes by the caller don't alter the event; a null data
        // throws NullPointerException.
        this.data = new byte[data.length];
        this.count = count;
        System.arraycopy(data, 0, this.data, 0, data.length);
    }

}
