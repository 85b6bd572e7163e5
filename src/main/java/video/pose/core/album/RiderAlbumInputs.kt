package video.pose.core.album

/**
 * Every supplier the builder reads across one rendered window.
 *
 * Missing entries are left out of the maps rather than stored as null values.
 */
data class RiderAlbumInputs(
    val self: String,
    val server: List<ServerRunObservation> = emptyList(),
    val local: List<LocalRiderPlan> = emptyList(),
    val pairing: Map<String, LocalPairing> = emptyMap(),
    val manifests: Map<RiderContributionKey, ManifestCheck> = emptyMap(),
    val fences: Map<String, CameraAccessFence> = emptyMap(),
)
