/*
 * Serializable wrapper; an absent recording key decodes to a default, disabled Recording.
 */
package video.pose.app.calls

import kotlinx.serialization.Serializable

@Serializable
data class RecordingAnswer(val recording: Recording = Recording())
