/*
 * Holds the original and translated caption cues at one playback position.
 */
package video.pose.app.ui.album

import video.pose.app.captions.CaptionCue

data class CaptionCuesAt(
    val ptsUs: Long?,
    val ms: Long?,
    val original: CaptionCue?,
    val translation: CaptionCue?,
    val translating: Boolean,
)
