/*
 * Tracks a stop request from an owner device to a set of target devices in one session run, and
 * records which targets acknowledged, were excluded for leaving before the run, or were forgotten.
 * Instances are immutable: forget and reconcileNonParticipants return a copy, or the same instance
 * when nothing changes.
 */
package video.pose.core.model

import kotlinx.serialization.Serializable

@Serializable
public data class StopIntent(
    val requestId: String,
    val sessionId: String,
    val runId: String,
    val ownerDeviceId: String,
    val targetDeviceIds: Set<String>,
    val createdAt: Long,
    val acknowledgements: Map<String, Long> = emptyMap(),
    val excludedBeforeRun: Map<String, StopTargetExclusion> = emptyMap(),
    val forgottenTargets: Map<String, Long> = emptyMap(),
) {
    /**
     * Every map key must be a target, so construction and any copy throw IllegalArgumentException
     * otherwise.
     */
    init {
        require(listOf(requestId, sessionId, runId, ownerDeviceId).all(String::isNotBlank))
        require(targetDeviceIds.all(String::isNotBlank))
        require(acknowledgements.keys.all(targetDeviceIds::contains))
        require(excludedBeforeRun.keys.all(targetDeviceIds::contains))
        require(forgottenTargets.keys.all(targetDeviceIds::contains))
    }

    public val pendingTargets: Set<String>
        get() = targetDeviceIds - acknowledgements.keys - excludedBeforeRun.keys - forgottenTargets.keys

    /**
     * Only pending targets are recorded, so a target that has already acknowledged, been excluded
     * or been forgotten keeps its earlier state.
     */
    public fun forget(target: String, at: Long): StopIntent =
        if (target in pendingTargets) copy(forgottenTargets = forgottenTargets + (target to at)) else this

    public fun reconcileNonParticipants(
        run: Run?,
        cameras: List<SessionCamera>,
        capturedCameraIds: Set<String>,
        pairedIds: Set<String>,
    ): StopIntent {
        val retainedExclusions = excludedBeforeRun - capturedCameraIds
        // Cameras that captured in this run are no longer excluded.
        val current = if (retainedExclusions == excludedBeforeRun) {
            this
        } else {
            copy(excludedBeforeRun = retainedExclusions)
        }
        // A null run, or one from another session or run, gets only the capture cleanup above.
        val selectedRun = run
            ?.takeIf { it.sessionId == sessionId && it.runId == runId }
            ?: return current
        // Pending targets without a matching session camera that has a leftAt are skipped.
        val newExclusions = current.pendingTargets
            .mapNotNull { cameraId ->
                val retirement = cameras
                    .firstOrNull { camera ->
                        camera.sessionId == sessionId && camera.cameraId == cameraId
                    }
                    ?.leftAt
                    ?: return@mapNotNull null
                cameraId.takeIf {
                    // Example: leftAt 100 and run createdAt 150 give an exclusion of (100, 150)
                    // for an unpaired, uncaptured camera. A leftAt of 150 is not excluded, because
                    // the comparison is strict.
                    retirement < selectedRun.createdAt &&
                        it !in pairedIds &&
                        it !in capturedCameraIds
                }?.let {
                    it to StopTargetExclusion(
                        retirement,
                        selectedRun.createdAt,
                    )
                }
            }
            .toMap()
        return if (newExclusions.isEmpty()) {
            current
        } else {
            // New keys come from pending targets, so they never overwrite a retained exclusion.
            current.copy(excludedBeforeRun = retainedExclusions + newExclusions)
        }
    }
}
