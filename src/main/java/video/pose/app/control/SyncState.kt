package video.pose.app.control

/** What [ControlSync] publishes: one record per lane, every lane present from the start. */
data class SyncState(val lanes: Map<Lane, LaneState> = Lane.entries.associateWith { LaneState() })
