// Stand-in for Cell Cloud's ChunkDialect: one block of a file sent in chunks.
package net.cellcloud.talk.dialect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ChunkDialect extends Dialect {

    public static final int CHUNK_SIZE = 8192;

    // Chunks received by this client, by sign and index; read() hands them out.
    private static final Map<String, TreeMap<Integer, byte[]>> received = new HashMap<>();

    private final String sign;

    private final long totalLength;

    private final int chunkIndex;

    private final int chunkNum;

    final byte[] data;

    ChunkListener listener = null;

    private List<byte[]> reading = null;

    private int cursor = 0;

    public ChunkDialect(String tracker, String sign, long totalLength, int chunkIndex, int chunkNum, byte[] data, int length) {
        this.tracker = tracker;
        this.sign = sign;
        this.totalLength = totalLength;
        this.chunkIndex = chunkIndex;
        this.chunkNum = chunkNum;
        this.data = Arrays.copyOf(data, length);
    }

    public String getSign() {
        return this.sign;
    }

    public int getChunkIndex() {
        return this.chunkIndex;
    }

    public int getChunkNum() {
        return this.chunkNum;
    }

    public long getTotalLength() {
        return this.totalLength;
    }

    public void setListener(ChunkListener listener) {
        this.listener = listener;
    }

    public int read(byte[] buffer) {
        if (null == this.reading) {
            this.reading = snapshot();
        }
        if (this.cursor >= this.reading.size()) {
            return -1;
        }
        byte[] chunk = this.reading.get(this.cursor++);
        int length = Math.min(chunk.length, buffer.length);
        System.arraycopy(chunk, 0, buffer, 0, length);
        return length;
    }

    // Called for each chunk this client receives; index 0 starts the sign afresh.
    void keep() {
        synchronized (received) {
            if (0 == this.chunkIndex) {
                received.remove(this.sign);
            }
            received.computeIfAbsent(this.sign, k -> new TreeMap<>()).put(this.chunkIndex, this.data);
        }
    }

    private List<byte[]> snapshot() {
        synchronized (received) {
            TreeMap<Integer, byte[]> chunks = received.get(this.sign);
            if (null == chunks || chunks.get(this.chunkIndex) != this.data) {
                return Collections.singletonList(this.data);
            }
            if (this.chunkIndex + 1 == this.chunkNum) {
                received.remove(this.sign);
            }
            return new ArrayList<>(chunks.values());
        }
    }
}
