/*
 * An exception whose message is the given reason, raised when a source lease cannot be used.
 */
package video.pose.app.album.recording

internal class RecordingSourceLeaseUnavailable(reason: String) : Exception(reason)
