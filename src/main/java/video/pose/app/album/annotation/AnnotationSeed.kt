package video.pose.app.album.annotation

import video.pose.app.album.MarkDrawing
import video.pose.app.album.RunKey

/** A pinned moment to annotate: the run, the camera, the stream instant, and the clip's text. */
data class AnnotationSeed(
    val key: RunKey,
    val cameraId: String,
    val streamId: String,
    val sourcePtsUs: Long,
    /** The clip text. */
    val text: String,
    val drawing: MarkDrawing?,
    /** Optional cue text; null when there is none. */
    val cueText: String? = null,
)
