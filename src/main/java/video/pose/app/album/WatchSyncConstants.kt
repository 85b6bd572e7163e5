package video.pose.app.album

/**
 * Engine tuning constants used by the playback engine.
 */
object WatchSyncConstants {
  const val JOIN_WAIT_MS = 10_000L
  const val NEEDED_AHEAD_MS = 30_000L
  const val SLOW_AFTER_MS = 30_000L
  const val REBUFFER_AFTER_MS = 500L
  const val STRIP_GRACE_MS = 600L
  const val STRIP_HOLD_MS = 1_500L
  const val PROGRESS_MIN_SPACING_MS = 1_000L
  /**
   * Whole-number percentage step, unlike the Long millisecond values around it.
   */
  const val PROGRESS_STEP_PCT = 10
  const val SEEK_SPACING_MS = 5_000L
  const val LEAD_MIN_MS = 1_500L
  const val LEAD_MAX_MS = 5_000L
  const val LEAD_PAD_MS = 250L
  const val PLAY_ANYWAY_AFTER_MS = 5_000L
  const val LOAD_WAIT_MS = 20_000L
  const val RING_DEBOUNCE_MS = 300L
  /**
   * Int rather than Long, as is PROGRESS_ANIM_MS; both are still milliseconds.
   */
  const val RING_FADE_MS = 200
  const val PROGRESS_ANIM_MS = 400
  const val OVERRIDE_NOTE_MS = 3_000L
  /**
   * Three times LEAD_MAX_MS.
   */
  const val MAX_START_LEAD_MS = 15_000L

  /** Drift sampling cadence, bounded correction via playback-rate nudge, escalating to seek. */
  const val DRIFT_SAMPLE_MS = 250L
  const val DRIFT_REST_MS = 80L
  const val DRIFT_SEEK_MS = 750L
  const val DRIFT_SEEK_PERSIST_MS = 2_000L
  const val DRIFT_SEEK_HARD_MS = 2_000L
  /**
   * These are Double, while WatchSync.speed is a Float.
   */
  const val NUDGE_SLOPE = 0.04
  const val NUDGE_MAX = 0.03
  /** Minimum gap between recovery attempts. */
  const val RECOVERY_SPACING_MS = 15_000L
}
