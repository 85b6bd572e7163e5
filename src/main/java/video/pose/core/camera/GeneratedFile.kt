package video.pose.core.camera

/** A file the post-processor produced. */
data class GeneratedFile(val path: String, val byteSize: Long, val mimeType: String)
