package com.melridor.customizeclass;

/**
 * One packet waiting in a connection's send queue (BaseConnection.pendingPackets). It goes out in
 * 20-byte segments: the type and the low byte of the length ride in the first segment's header.
 */
public class PendingPacket {
    private final byte[] data;
    private final int type;

    public PendingPacket(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public byte[] getData() {
        return data;
    }

    public int getType() {
        return type;
    }

    public int getLength() {
        return data.length;
    }
}
