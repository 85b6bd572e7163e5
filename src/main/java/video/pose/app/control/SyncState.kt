package video.pose.app.control

/** What [ControlSync] publishes: one record per lane, every lane present from the start. */
data class SyncState(val lanes: Map<Lane, LaneState> = Lane.entries.associateWith { LaneState() }) {
    /** Some lane's last pass left work unanswered. */
    val outstanding: Boolean get() = lanes.values.any { it.unanswered != null }
}
