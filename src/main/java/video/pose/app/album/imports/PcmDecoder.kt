package video.pose.app.album.imports

import java.io.Closeable

/** Reads a source's first audio track as PCM. */
interface PcmDecoder : Closeable {
    /** The next decoded chunk, or null once the track has ended. */
    fun read(): PcmChunk?
}
