/*
 * Describes one recording run set up by a rider device: which cameras record, the countdown, the
 * maximum length, and optional target selection, meeting and camera context. The init block
 * rejects any inconsistent combination when an instance is built. Planned start and end are
 * derived from the creation anchor. A later revision raises revision and may set earlyEnd, and
 * sameFrozenContent checks that nothing else changed.
 */
package video.pose.core.interval

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import video.pose.core.control.CameraContext
import video.pose.core.control.CameraTarget
import video.pose.core.target.TargetSelection

/**
 * Optional fields marked EncodeDefault NEVER are left out of the encoded form while they hold
 * their null default.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class RunPlan(
    val key: RunKey,
    val riderDeviceId: String,
    val targetCameraIds: Set<String>,
    val cameraRevisionSeen: Map<String, Long>,
    val created: TimeAnchor,
    val countdownSeconds: Int,
    val maxDurationSeconds: Int,
    val revision: Long = 1,
    val earlyEnd: TimeAnchor? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val targetSelection: TargetSelection? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val meetingId: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @Serializable(with = CameraContextSerializer::class)
    val cameraContext: CameraContext? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val captureSource: String? = null,
) {
    init {
        // A screen_camera capture is allowed only when the rider's own device is the single target
        // camera.
        require(captureSource == null ||
            captureSource == "screen_camera" && targetCameraIds == setOf(riderDeviceId)) {
            "combined capture is self only"
        }
        require(cameraContext == null || cameraContext.sessionId == key.sessionId &&
            cameraContext.controllerDeviceId == riderDeviceId &&
            cameraContext.targets.map(CameraTarget::cameraId).toSet() == targetCameraIds) {
            "camera context does not frame this plan"
        }
        require(meetingId == null || meetingId.matches(Regex("[A-Za-z0-9_.:-]{1,128}")))
        // A target selection must be processed and owned by the rider's device.
        require(targetSelection == null ||
            targetSelection.requiresProcessing &&
                targetSelection.targets.all { it.ownerDeviceId == riderDeviceId })
        require(riderDeviceId.isNotBlank())
        require(targetCameraIds.isNotEmpty())
        require(targetCameraIds.all { it.isNotBlank() })
        // Every target camera needs a recorded revision of zero or more; extra keys for other
        // cameras are allowed.
        require(targetCameraIds.all { (cameraRevisionSeen[it] ?: -1L) >= 0L })
        require(ShortCountdown.valid(countdownSeconds))
        require(maxDurationSeconds in MAX_DURATION_RANGE)
        // 8 * 3600 gives 28,800 seconds, so a run that includes another phone stops there, while a
        // self-only run may last up to 86,400 seconds.
        require(maxDurationSeconds <= CROSS_DEVICE_MAX_DURATION_SECONDS ||
            targetCameraIds == setOf(riderDeviceId)) {
            "a run with another phone is at most 8 hours"
        }
        // A first plan has revision 1, so an early end can only appear on a later revision.
        require(revision >= 1 && (earlyEnd == null || revision > 1))
        // Elapsed times are compared only within the same boot; anchors from different boots are
        // not ordered.
        require(earlyEnd == null || earlyEnd.bootId != created.bootId ||
            earlyEnd.elapsedMs >= created.elapsedMs)
        // Builds the end anchor once, so any failure in plusSeconds surfaces as
        // IllegalArgumentException at construction.
        runCatching { created.plusSeconds(countdownSeconds).plusSeconds(maxDurationSeconds) }
            .getOrElse { throw IllegalArgumentException("plan time overflow") }
    }

    val plannedStart: TimeAnchor get() = created.plusSeconds(countdownSeconds)
    val plannedEnd: TimeAnchor get() = plannedStart.plusSeconds(maxDurationSeconds)

    /**
     * Ignores revision and earlyEnd, so revision 3 with an early end matches revision 1 of the
     * same plan.
     */
    fun sameFrozenContent(other: RunPlan): Boolean =
        copy(revision = 1, earlyEnd = null) == other.copy(revision = 1, earlyEnd = null)

    companion object {
        val MAX_DURATION_RANGE = 5..86_400
        const val CROSS_DEVICE_MAX_DURATION_SECONDS = 8 * 3600
        val CROSS_DEVICE_DURATION_RANGE = 5..CROSS_DEVICE_MAX_DURATION_SECONDS
    }
}
