/*
 * Records, for one Camera id, the latest generation at which access was denied and the latest at
 * which it was affirmed, each with an optional exchange tag. The updates only move a mark forward,
 * and merged() folds another fence's marks in through the same updates.
 */
package video.pose.core.album

/**
 * A denial wins ties with an affirmation; fences never merge Camera ids.
 */
data class CameraAccessFence(
    val cameraId: String,
    val deniedAt: Long? = null,
    val deniedUnder: String? = null,
    val affirmedAt: Long? = null,
    val affirmedUnder: String? = null,
) {
    /**
     * A tie counts as denied: denied at 5 and affirmed at 5 still stands.
     */
    val standing: Boolean
        get() = deniedAt != null && (affirmedAt == null || deniedAt >= affirmedAt)

    fun fences(generation: Long): Boolean = standing || deniedAt != null && generation <= deniedAt

    /**
     * A generation at or below the current denial mark returns this fence unchanged, so the mark
     * never moves back.
     */
    fun denied(generation: Long, exchange: String?): CameraAccessFence =
        if (deniedAt != null && generation <= deniedAt) this else copy(deniedAt = generation, deniedUnder = exchange)

    fun affirmed(generation: Long, exchange: String?): CameraAccessFence =
        if (affirmedAt != null && generation <= affirmedAt) this else copy(affirmedAt = generation, affirmedUnder = exchange)

    fun merged(other: CameraAccessFence): CameraAccessFence {
        // Fences for different Camera ids throw IllegalArgumentException instead of merging.
        require(other.cameraId == cameraId) { "one Camera's fences" }
        return this
            .let { merged -> other.deniedAt?.let { merged.denied(it, other.deniedUnder) } ?: merged }
            .let { merged -> other.affirmedAt?.let { merged.affirmed(it, other.affirmedUnder) } ?: merged }
    }
}
