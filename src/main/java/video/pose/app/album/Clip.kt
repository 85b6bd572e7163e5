package video.pose.app.album

/**
 * The defaults describe a live, synced clip: accountWide is true, fileImport is false (a live
 * capture, not unknown), and no deletion, restore or import is in flight. Null deletedAtMs and
 * restoreUntilMs together mark an ordinary clip that is neither deleted nor restorable.
 */
data class Clip(
  val key: ClipKey,
  val title: String,
  val startedWallEpochMs: Long?,
  val recording: Boolean,
  val hidden: Boolean,
  /** The camera angles of this clip. */
  val angles: List<ClipAngle>,
  val unconfirmed: Boolean = false,
  /** The default title; empty when there is none. */
  val defaultTitle: String = "",
  /** Soft-delete time; null for a live clip. */
  val deletedAtMs: Long? = null,
  /** When the restore window closes; null when the clip is not restorable. */
  val restoreUntilMs: Long? = null,
  /** A deletion is under way but not yet applied on this device. */
  val deletionPending: Boolean = false,
  /** A restore is under way but not yet applied on this device. */
  val restorePending: Boolean = false,
  /** Progress of a file import in flight; null when there is none. */
  val importing: ImportProgress? = null,
  /** Id of the rider associated with this clip, if any. */
  val riderId: String? = null,
  /** Whether the clip has an audio track. */
  val audio: Boolean = false,
  /** Id of the call span journaled against this clip; null if there is none. */
  val callSpanId: String? = null,
  /** Resolved name of the rider for [riderId], if known. */
  val riderName: String? = null,
  /** Whether the clip takes part in account-wide sync. */
  val accountWide: Boolean = true,
  /** An account-wide clip not yet pulled to this device. */
  val notUploaded: Boolean = false,
  /**
   * The clip's provenance:
   *  - `true`  — a file import.
   *  - `false` — a live capture.
   *  - `null`  — unknown.
   */
  val fileImport: Boolean? = false,
)
