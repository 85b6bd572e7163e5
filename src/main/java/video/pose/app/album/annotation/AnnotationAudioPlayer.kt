/*
 * Plays a recorded capture or stops playback, and exposes whether playback is running as a
 * StateFlow.
 */
package video.pose.app.album.annotation

import kotlinx.coroutines.flow.StateFlow

interface AnnotationAudioPlayer {
    val playing: StateFlow<Boolean>
    fun play(capture: AnnotationAudioCapture)
    fun stop()
}
