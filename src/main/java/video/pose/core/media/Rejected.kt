/*
 * Runtime exception whose only payload is an AudioEvidenceReason.
 */
package video.pose.core.media

internal class Rejected(val reason: AudioEvidenceReason) : RuntimeException()
