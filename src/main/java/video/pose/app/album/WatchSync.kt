package video.pose.app.album

/**
 * The synchronized-playback coordination object, versioned by a server-minted `epoch`.
 * `startAtMs` is on the server clock.
 */
data class WatchSync(
  val epoch: Long,
  val phase: SyncPhase,
  val desiredPlaying: Boolean,
  val positionUs: Long,
  val speed: Float,
  val startAtMs: Long?,
  val requestedAtMs: Long,
  val required: List<String>,
  val excluded: List<SyncExcluded>,
  val reason: SyncReason,
  val by: String? = null,
) {
  /** True once a scheduled start has been reached at [serverNowMs]. */
  fun playingAt(serverNowMs: Long): Boolean = phase == SyncPhase.SCHEDULED &&
    startAtMs != null && serverNowMs >= startAtMs

  /**
   * Live position at [serverNowMs]; before `startAtMs` the position holds at `positionUs`.
   * Clamped to be non-negative and, when [endUs] is positive, below [endUs].
   */
  fun positionAt(serverNowMs: Long, endUs: Long? = null): Long {
    // Unscheduled, or scheduled without a start time, the position freezes at positionUs.
    val holding = phase != SyncPhase.SCHEDULED || startAtMs == null
    // Server ms times 1000 is microseconds, times speed: positionUs 2_000_000, 500 ms elapsed,
    // speed 2.0 gives 3_000_000.
    val moving = if (holding) positionUs else
      positionUs + ((maxOf(0L, serverNowMs - startAtMs!!)) * 1000 * speed).toLong()
    // Cap at the last frame, one microsecond short of the end.
    val tail = endUs?.takeIf { it > 0L }?.minus(1)
    // Without a positive endUs only the zero floor applies.
    return if (tail != null) moving.coerceIn(0, tail) else moving.coerceAtLeast(0)
  }
}
