package video.pose.app.album

/**
 * The sync session as carried on the `sync_*` wire frames.
 */
data class WatchSessionWire(
  val id: String,
  val group: String,
  val leader: String,
  val presenterEpoch: Long,
  val contentEpoch: Long,
  val rev: Long,
  val target: WatchScene?,
  val contentStatus: WatchContentStatus,
  val away: Boolean,
  val createdAtMs: Long,
  val updatedAtMs: Long,
  val endReason: String? = null,
  val targetRefused: Boolean = false,
  val nav: WatchNav? = null,
  /** The synchronized-playback coordination object, if any. */
  val sync: WatchSync? = null,
  val participants: List<SyncParticipant> = emptyList(),
  /** This client's own participant id. */
  val self: String? = null,
  /** The clock sample carried with this frame, if any. */
  val clock: ServerClock? = null,
  /** The acked report result, if any. */
  val report: ReportAck? = null,
  /** Epoch-gate key; defaults to [WatchSync.epoch] (0 when absent). */
  val syncEpoch: Long = sync?.epoch ?: 0L,
) {
  /**
   * Ending is derived from endReason alone. Any non-null value marks the session ended, whatever
   * target, sync or participants still hold, and there is no separate flag to keep in step.
   */
  val ended: Boolean get() = endReason != null

  /** The engine-facing [SyncView] bundle. */
  val syncView: SyncView
    get() = SyncView(
      sync = sync,
      participants = participants,
      self = self,
      syncEpoch = syncEpoch,
    )
}
