/*
 * Holds the session id, its part file, and the reason that session's audio failed to seal.
 */
package video.pose.app.album.annotation

import java.io.File

data class AnnotationAudioSealFailure(
    val sessionId: String,
    val partFile: File,
    val reason: String,
)
