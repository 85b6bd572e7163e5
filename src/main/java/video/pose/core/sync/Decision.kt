package video.pose.core.sync

/**
 * Sealed, so a when over Decision is exhaustive with Start and Pause.
 */
sealed interface Decision {
    /** Start fetching this item. */
    data class Start(val item: SyncItem, val score: Double) : Decision
    /** Preempt an in-flight transfer. */
    data class Pause(val assetId: String, val cameraId: String, val reason: String) : Decision
}
