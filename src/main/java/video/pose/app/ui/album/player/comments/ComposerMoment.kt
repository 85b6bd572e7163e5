package video.pose.app.ui.album.player.comments

import kotlinx.serialization.Serializable

/**
 * The anchor being composed; [thread] is the same point without [ms].
 */
@Serializable
data class ComposerMoment(val cameraId: String, val streamId: String, val sourcePtsUs: Long, val ms: Long) {
    /**
     * A getter with no backing field, built on each read and never serialized.
     */
    val thread get() = ThreadMoment(cameraId, streamId, sourcePtsUs)
}
