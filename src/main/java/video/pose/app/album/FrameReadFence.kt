/*
 * Captures a principal and a generation. `isCurrent` reports whether both still equal what the
 * supplied functions return when it is called, so it re-reads them on every call.
 */
package video.pose.app.album

import video.pose.app.speech.SpeechPrincipal

class FrameReadFence(
    val principal: SpeechPrincipal,
    val generation: Long,
    private val currentPrincipal: () -> SpeechPrincipal,
    private val readGeneration: () -> Long,
) {
    fun isCurrent(): Boolean =
        currentPrincipal() == principal && readGeneration() == generation
}
