package video.pose.core.album

/**
 * One reading query over local plans, server runs and album items.
 */
sealed interface AlbumRunQuery {
    data class Camera(val cameraId: String) : AlbumRunQuery
    data object Unresolved : AlbumRunQuery
    data object All : AlbumRunQuery

    /**
     * Entries that could belong to a named camera without naming it: overflowed
     * runs with no contribution from that camera, and items whose camera list
     * is incomplete and leaves it out.
     */
    data class CameraUnknown(val cameraId: String) : AlbumRunQuery

    fun takes(plan: LocalRiderPlan): Boolean = when (this) {
        All -> true
        is Camera -> plan.cameras.containsKey(cameraId)
        // A plan stays unresolved while any camera has a status other than CAPTURED or REFUSED; a
        // plan with no cameras is never unresolved.
        Unresolved -> plan.cameras.values.any {
            it != LocalPlanStatus.CAPTURED && it != LocalPlanStatus.REFUSED
        }
        // Local plans are never counted under an unknown camera.
        is CameraUnknown -> false
    }

    /**
     * With the default empty openChecks, only overflow and contribution availability decide
     * Unresolved.
     */
    fun takes(
        run: ServerRun,
        openChecks: Set<String> = emptySet(),
    ): Boolean = when (this) {
        All -> true
        is Camera -> run.contributions.any { it.cameraId == cameraId }
        // Overflow alone makes a run unresolved. Otherwise one contribution suffices if its
        // availability is neither RECORDED nor NOT_RECORDED or its camera has an open check.
        Unresolved -> run.overflow || run.contributions.any {
            (it.availability != ServerRunAvailability.RECORDED &&
                it.availability != ServerRunAvailability.NOT_RECORDED) ||
                it.cameraId in openChecks
        }
        is CameraUnknown -> run.overflow &&
            run.contributions.none { it.cameraId == cameraId }
    }

    fun keeps(item: RiderRunItem): Boolean = when (this) {
        All -> true
        is Camera -> cameraId in item.cameraIds
        Unresolved -> item.unresolved
        // An item that names the camera, or whose camera list is complete, is
        // not unknown about it.
        is CameraUnknown -> !(cameraId in item.cameraIds || item.camerasComplete)
    }
}
