// Stand-in for Cell Cloud's ChunkListener: told when a sent chunk has been written.
package net.cellcloud.talk.dialect;

public interface ChunkListener {

    void onProgress(String cellet, ChunkDialect chunk);
}
