package com.zenrimex;

import com.zenrimex.network.NetworkConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the link to the PC as the current connection: keeps a copy of every message the
 * program writes, as the PC would receive them, and answers no reads.
 */
public final class RecordingConnection implements NetworkConnection {
    private final List<byte[]> messages = new ArrayList<>();

    @Override public synchronized Boolean write(byte[] data) { messages.add(data.clone()); return true; }
    @Override public int readAvailable(byte[] data) { return 0; }
    @Override public void readFully(byte[] data, int size) { }
    @Override public int readPartial(byte[] data, int offset, int maxSize) { return 0; }
    @Override public int readInt() { return 0; }
    @Override public String readString() { return null; }
    @Override public Boolean close() { return true; }
    @Override public boolean isConnected() { return true; }

    /** The messages whose first byte is type, in the order written, each as Arrays.toString. */
    public synchronized List<String> of(int type) {
        List<String> out = new ArrayList<>();
        for (byte[] m : messages) {
            if (m[0] == (byte) type) out.add(Arrays.toString(m));
        }
        return out;
    }
}
