/*
 * Says whether an unknown evidence result is still pending or stays invalid.
 */
package video.pose.core.media

enum class AudioEvidenceDisposition { PENDING, STICKY_INVALID }
