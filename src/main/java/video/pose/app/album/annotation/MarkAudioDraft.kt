package video.pose.app.album.annotation

/** A draft holding an annotation audio capture. */
data class MarkAudioDraft(val capture: AnnotationAudioCapture)
