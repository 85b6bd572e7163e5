/*
 * Defines one watch-invite record keyed by owner plus message id, with its state kept as raw text
 * in the table.
 */
package video.pose.app.album

import androidx.room.Entity

@Entity(tableName = "watch_invites_v1", primaryKeys = ["owner", "messageId"])
public data class WatchInviteRow(
  public val owner: String,
  public val messageId: String,
  public val groupId: String,
  public val generation: Long,
  public val sessionId: String,
  public val state: String,
  public val riderId: String?,
  public val runSessionId: String?,
  public val runId: String?,
  public val cameraId: String?,
  public val leader: String?,
  public val checkedAtMs: Long,
) {
  /**
   * Parsed on every read. valueOf is case-sensitive, so a state such as "live" or "PAUSED" yields
   * UNKNOWN instead of throwing.
   */
  public val status: WatchInviteStatus
    get() = runCatching { WatchInviteStatus.valueOf(state) }
      .getOrDefault(WatchInviteStatus.UNKNOWN)
}
