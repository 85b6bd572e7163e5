package video.pose.app.rider

import video.pose.core.album.RiderAlbumRepository
import video.pose.core.album.RiderAlbumStore
import video.pose.core.album.RiderRunDisplay
import video.pose.core.interval.RunPlan
import video.pose.core.projection.ClipAvailability
import video.pose.core.projection.RiderClipEvidence

/**
 * The rider album's evidence of [plan]'s clips for [RiderControl]: each target camera's card ([RiderRunState][video.pose.core.album.RiderRunState],
 * by what it last knew) at the coverage version the server's run list gave for that camera. A camera whose card tells
 * nothing of a clip yet, or that the run list gave no coverage version, has none.
 */
internal suspend fun riderAlbumClips(repository: RiderAlbumRepository, store: RiderAlbumStore, plan: RunPlan): Map<String, RiderClipEvidence> {
    val snapshot = repository.state.value
    val self = snapshot.self ?: return emptyMap()
    val item = (snapshot.unresolved.items + snapshot.album.items)
        .firstOrNull { it.id.sessionId == plan.key.sessionId && it.id.runId == plan.key.runId } ?: return emptyMap()
    val coverage = store.row(self, plan.key.sessionId, plan.key.runId)?.run?.contributions.orEmpty()
        .associate { it.cameraId to it.coverageVersion }
    return item.contributions.filter { it.cameraId in plan.targetCameraIds }.mapNotNull { contribution ->
        val clip = when (contribution.state.lastKnown) {
            RiderRunDisplay.READY, RiderRunDisplay.RECORDED_NOT_CHECKED -> ClipAvailability.COMPLETE
            RiderRunDisplay.PLAYBACK_SHORTENED, RiderRunDisplay.PARTIALLY_AVAILABLE -> ClipAvailability.PARTIAL
            RiderRunDisplay.UPLOADING_SOME_READY -> ClipAvailability.PLAYABLE_PREFIX
            RiderRunDisplay.PREPARING_REPLAY -> ClipAvailability.PREPARING
            RiderRunDisplay.NOT_RECORDED, RiderRunDisplay.EXPIRED -> ClipAvailability.MISSING
            RiderRunDisplay.TIMING_NOT_VERIFIED, RiderRunDisplay.NO_SAFE_INTERVAL, RiderRunDisplay.UNAVAILABLE -> ClipAvailability.FAILED
            else -> null
        } ?: return@mapNotNull null
        val version = coverage[contribution.cameraId]?.takeIf { it > 0 } ?: return@mapNotNull null
        contribution.cameraId to RiderClipEvidence(plan.key, contribution.cameraId, plan.revision, version, clip)
    }.toMap()
}
