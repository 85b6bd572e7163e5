package video.pose.app.album

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface WatchInviteDao {
    /**
     * Inserts, or overwrites the row with the same primary key, so repeated puts keep one row.
     */
    @Upsert
    suspend fun put(row: WatchInviteRow)

    /** Marks every live row of [owner] unavailable. */
    @Query("update watch_invite set status = 'unavailable' where owner = :owner and status in ('waiting', 'accepted')")
    suspend fun invalidateLive(owner: String): Int

    /**
     * Null when this owner has no invite for the message; other owners' rows never match.
     */
    @Query("select * from watch_invite where owner = :owner and message_id = :messageId")
    suspend fun invite(owner: String, messageId: String): WatchInviteRow?

    /** A group's invites for one mailbox [generation], refs first. */
    @Query("select * from watch_invite where owner = :owner and group_id = :groupId and mailbox_generation = :generation order by coalesce(idempotency_ref, '') desc, message_id desc")
    suspend fun invites(owner: String, groupId: String, generation: Long): List<WatchInviteRow>

    /** Drop terminal rows older than [beforeMs]. */
    @Query("delete from watch_invite where owner = :owner and status in ('joined', 'unavailable', 'expired', 'crypto') and created_at < :beforeMs")
    suspend fun prune(owner: String, beforeMs: Long)
}
