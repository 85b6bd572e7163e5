package video.pose.app.album.imports

import android.media.MediaFormat
import java.io.Closeable

/** Writes encoded samples of several tracks into one MP4 file. */
interface SampleMuxer : Closeable {
    fun addTrack(format: MediaFormat): Int
    fun start()
    fun write(track: Int, sample: EncodedSample)
    fun stop()
}
