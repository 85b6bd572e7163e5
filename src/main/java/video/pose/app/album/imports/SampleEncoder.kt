package video.pose.app.album.imports

import android.media.MediaFormat
import java.io.Closeable

/** An encoder fed with [T] (PCM samples or pictures) that hands back encoded samples. */
interface SampleEncoder<T> : Closeable {
    /** The output format, once the encoder has announced it. */
    val format: MediaFormat?

    fun queue(input: T, frames: Int, ptsUs: Long)

    /** Passes every encoded sample ready now to [visit]; true once the end of stream came out. */
    fun drain(visit: (EncodedSample) -> Unit): Boolean

    /** Signals the end of input. */
    fun end()
}
