package video.pose.core.album

/**
 * Upload progress for a recording.
 */
public enum class RecordingUpload { UPLOADING, UPLOADED, NEEDS_ATTENTION, RECEIPT_UNKNOWN, NOTHING_TO_UPLOAD }
