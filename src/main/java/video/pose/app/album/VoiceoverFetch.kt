/*
 * The result of looking up a voiceover: its wire form or unavailable.
 */
package video.pose.app.album

sealed interface VoiceoverFetch {
    data class Found(val wire: VoiceoverWire) : VoiceoverFetch
    data object Unavailable : VoiceoverFetch
}
