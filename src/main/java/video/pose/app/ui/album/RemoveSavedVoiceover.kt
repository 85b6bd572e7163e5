/*
 * Deletes one saved voiceover by its key and leaves no UI state to reset.
 */
package video.pose.app.ui.album

import video.pose.app.album.RunVoiceovers
import video.pose.app.album.VoiceoverKey

/** Remove one saved voiceover. */
suspend fun removeSavedVoiceover(voiceovers: RunVoiceovers, saved: VoiceoverKey) {
    voiceovers.remove(saved)
}
