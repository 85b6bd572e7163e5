/*
 * An encoder fed through an input Surface, with runtime bitrate, sync-frame, end-of-stream, abort
 * and release controls.
 */
package video.pose.app.media

import android.view.Surface

interface VideoEncoderSession {
    val name: String
    val inputSurface: Surface
    fun start(listener: EncoderOutputListener)
    fun setBitrate(bps: Int): Boolean
    fun requestSyncFrame()
    fun signalEndOfStream()
    fun abort()
    fun release(releaseInputSurface: Boolean, onReleased: () -> Unit)
}
