/*
 * Holds one serializable preview control message and, at construction, rejects blank identities, a
 * negative revision or execution id, a state outside PREVIEW_STATES, or a reason that FailureToken
 * rejects.
 */
package video.pose.core.interval

import kotlinx.serialization.Serializable

@Serializable
data class PreviewControlState(
	val sessionId: String,
	val previewId: String,
	val cameraId: String,
	val viewerDeviceId: String,
	val cameraRevision: Long,
	val state: String,
	val reason: String? = null,
	val executionId: Long? = null,
	val streamId: String? = null,
	val audioEnabled: Boolean? = null,
) {
	init {
		require(sessionId.isNotBlank() && previewId.isNotBlank() && cameraId.isNotBlank() && viewerDeviceId.isNotBlank()) { "preview state identities must be nonblank" }
		// A null executionId passes because null != false is true, while executionId -1 gives
		// false and fails the check.
		require(cameraRevision >= 0 && executionId?.let{it >= 0} != false) { "cameraRevision and executionId must be nonnegative" }
		require(state in PREVIEW_STATES) { "unknown preview state: $state" }
		require(reason == null || FailureToken.valid(reason)) { "reason must be a token" }
	}
}
