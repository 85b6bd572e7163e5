/*
 * Room data-access interface over the thread tables: seen marks, cards, items, queued operations,
 * dirty markers, cursors and cutoffs, with every query scoped by ns except metasAnyNs. Lists that
 * the UI observes come back as Flow, and one-off lookups are suspend calls that return null when
 * nothing matches. Operations wait with status 'queued' or 'sending' until sendable picks them,
 * and dirty markers move them to the front or back of that queue. Seen rows keep syncedAt null
 * until seenSynced stamps them, and only stamped rows are removed by the dropSynced queries.
 */
package video.pose.app.album.threads

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface VideoThreadDao {
  /**
   * IGNORE keeps an existing seen row untouched, including its syncedAt; in that case Room returns
   * -1 instead of a new row id.
   */
  @Insert(onConflict = OnConflictStrategy.IGNORE)
  suspend fun addSeen(row: VideoThreadSeenRow): Long

  /**
   * REPLACE swaps in the whole row, so every column comes from the row passed in.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun putCard(row: VideoThreadCardRow)

  /**
   * The key leaves out generation, so writing a new generation for a channel overwrites the old
   * one, and cutoff then returns null for the older generation.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun putCutoff(row: VideoThreadCutoffRow)

  @Query("SELECT * FROM video_thread_cutoff WHERE ns = :ns AND channelId = :channelId AND generation = :generation LIMIT 1")
  suspend fun cutoff(ns: String, channelId: String, generation: Long): VideoThreadCutoffRow?

  @Query("DELETE FROM video_thread_op WHERE ns = :ns AND operationId = :operationId")
  suspend fun deleteOp(ns: String, operationId: String)

  /**
   * Sorts by ascending seen, then puts cards with a non-empty pinnedType ahead of those with an
   * empty one, then newest createdAt first. For example, an unseen unpinned card sorts above a
   * seen pinned one when seen holds 0 and 1.
   */
  @Query("SELECT * FROM video_thread_card WHERE ns = :ns AND channelId = :channelId AND generation = :generation ORDER BY seen ASC, (pinnedType != '') DESC, createdAt DESC")
  fun cardsOf(ns: String, channelId: String, generation: Long): Flow<List<VideoThreadCardRow>>

  /**
   * order2 breaks ties between items that share the same order_, and both sort descending.
   */
  @Query("SELECT * FROM video_thread_item WHERE ns = :ns AND riderId = :riderId AND sessionId = :sessionId AND runId = :runId ORDER BY order_ DESC, order2 DESC")
  fun itemsOf(ns: String, riderId: String, sessionId: String, runId: String): Flow<List<VideoThreadItemRow>>

  /**
   * Sets hidden rather than deleting, so item and itemByKey still find these rows afterwards.
   */
  @Query("UPDATE video_thread_item SET hidden = 1 WHERE ns = :ns AND threadId = :threadId")
  suspend fun dropItems(ns: String, threadId: String)
  @Query("SELECT * FROM video_thread_op WHERE ns = :ns AND operationId = :operationId LIMIT 1")
  suspend fun op(ns: String, operationId: String): VideoThreadOpRow?

  @Query("UPDATE video_thread_card SET hidden = 1 WHERE ns = :ns AND threadId = :threadId")
  suspend fun hideCard(ns: String, threadId: String)

  /**
   * Only 'queued' or 'sending' ops whose nextAttempt has arrived qualify. The LEFT JOIN matches a
   * dirty marker on stream 'operation' whose threadId is the operationId, and COALESCE turns a
   * missing marker into 0, so unmarked ops sort first. For example, op A with no marker goes
   * before op B marked with operation 3. createdAt and then operationId keep ties in a stable
   * order.
   */
  @Query("SELECT op.* FROM video_thread_op op LEFT JOIN video_thread_dirty dirty ON dirty.ns = op.ns AND dirty.stream = 'operation' AND dirty.threadId = op.operationId LEFT JOIN video_thread_cursor cursor ON cursor.ns = op.ns AND cursor.stream = 'operation' WHERE op.ns = :ns AND op.status IN ('queued', 'sending') AND op.nextAttempt <= :now ORDER BY COALESCE(dirty.operation, 0) ASC, op.createdAt ASC, op.operationId ASC LIMIT :limit")
  suspend fun sendable(ns: String, now: Long, limit: Int): List<VideoThreadOpRow>

  /**
   * Returns the highest operation values first, and among equal values the most recently marked.
   */
  @Query("SELECT * FROM video_thread_dirty WHERE ns = :ns ORDER BY operation DESC, markedAt DESC LIMIT :limit")
  suspend fun dirty(ns: String, limit: Int): List<VideoThreadDirtyRow>

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun markDirty(row: VideoThreadDirtyRow)

  /**
   * Emits again whenever the table changes; the createdAt, sourceId, kind ordering keeps equal
   * timestamps in a deterministic order.
   */
  @Query("SELECT * FROM video_thread_seen WHERE ns = :ns AND threadId = :threadId ORDER BY createdAt ASC, sourceId ASC, kind ASC")
  fun seenOf(ns: String, threadId: String): Flow<List<VideoThreadSeenRow>>

  /**
   * Runs the same query and ordering as seenOf, but as a single read instead of a stream.
   */
  @Query("SELECT * FROM video_thread_seen WHERE ns = :ns AND threadId = :threadId ORDER BY createdAt ASC, sourceId ASC, kind ASC")
  suspend fun seenNow(ns: String, threadId: String): List<VideoThreadSeenRow>

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun putItem(row: VideoThreadItemRow)

  /**
   * Deletes only markers up to upTo. With upTo 5, a marker at 5 is removed but one re-marked at 6
   * survives for the next pass.
   */
  @Query("DELETE FROM video_thread_dirty WHERE ns = :ns AND threadId = :threadId AND operation <= :upTo")
  suspend fun clearDirty(ns: String, threadId: String, upTo: Long)

  /**
   * REPLACE writes the full row for (ns, stream), so snapshot goes back to false unless the caller
   * sets it.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun putCursor(row: VideoThreadCursorRow)

  /**
   * Returns null until putCursor has written a row for this stream.
   */
  @Query("SELECT * FROM video_thread_cursor WHERE ns = :ns AND stream = :stream LIMIT 1")
  suspend fun cursor(ns: String, stream: String): VideoThreadCursorRow?

  @Query("SELECT * FROM video_thread_cutoff WHERE ns = :ns")
  fun cutoffs(ns: String): Flow<List<VideoThreadCutoffRow>>

  /**
   * Pages through unstamped seen rows, oldest first, limit at a time, in the same order as
   * seenNow.
   */
  @Query("SELECT * FROM video_thread_seen WHERE ns = :ns AND syncedAt IS NULL ORDER BY createdAt ASC, sourceId ASC, kind ASC LIMIT :limit")
  suspend fun unsyncedSeen(ns: String, limit: Int): List<VideoThreadSeenRow>

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun putOp(row: VideoThreadOpRow)

  @Query("SELECT * FROM video_thread_card WHERE ns = :ns AND threadId = :threadId LIMIT 1")
  suspend fun card(ns: String, threadId: String): VideoThreadCardRow?

  @Query("SELECT * FROM video_thread_card WHERE ns = :ns AND remoteLetterId = :riderId AND remoteThreadId = :sessionId AND remoteChatId = :runId LIMIT 1")
  suspend fun cardByKey(ns: String, riderId: String, sessionId: String, runId: String): VideoThreadCardRow?

  @Query("SELECT * FROM video_thread_card WHERE ns = :ns AND remoteLetterId = :riderId AND remoteThreadId = :sessionId AND remoteChatId = :runId LIMIT 1")
  fun cardByKeyFlow(ns: String, riderId: String, sessionId: String, runId: String): Flow<VideoThreadCardRow?>

  /**
   * Skips 'failed' ops and returns the oldest remaining match, so it returns null when every match
   * has failed.
   */
  @Query("SELECT * FROM video_thread_op WHERE ns = :ns AND type = :type AND remoteLetterId = :riderId AND remoteThreadId = :sessionId AND remoteChatId = :runId AND refKind = :refKind AND refId = :refId AND status != 'failed' ORDER BY createdAt ASC LIMIT 1")
  suspend fun opFor(ns: String, type: String, riderId: String, sessionId: String, runId: String, refKind: String, refId: String): VideoThreadOpRow?

  @Query("SELECT * FROM video_thread_op WHERE ns = :ns AND type = :type AND remoteLetterId = :riderId AND remoteThreadId = :sessionId AND remoteChatId = :runId AND refId = :refId LIMIT 1")
  suspend fun metaFor(ns: String, type: String, riderId: String, sessionId: String, runId: String, refId: String): VideoThreadOpRow?

  @Query("SELECT * FROM video_thread_op WHERE type = :type AND remoteLetterId = :riderId AND remoteThreadId = :sessionId AND remoteChatId = :runId AND refId = :refId")
  suspend fun metasAnyNs(type: String, riderId: String, sessionId: String, runId: String, refId: String): List<VideoThreadOpRow>

  /**
   * Matches by threadId, unlike itemByKey, which matches the remote key columns and picks the
   * highest order_ when several rows match.
   */
  @Query("SELECT * FROM video_thread_item WHERE ns = :ns AND threadId = :threadId AND kind = :kind AND sourceId = :sourceId LIMIT 1")
  suspend fun item(ns: String, threadId: String, kind: String, sourceId: String): VideoThreadItemRow?

  @Query("SELECT * FROM video_thread_item WHERE ns = :ns AND remoteLetterId = :riderId AND remoteThreadId = :sessionId AND remoteChatId = :runId AND kind = :kind AND sourceId = :sourceId ORDER BY order_ DESC, order2 DESC LIMIT 1")
  suspend fun itemByKey(ns: String, riderId: String, sessionId: String, runId: String, kind: String, sourceId: String): VideoThreadItemRow?

  // Stamps the row with the current time in milliseconds.
  @Query("UPDATE video_thread_seen SET syncedAt = CAST(strftime('%s', 'now') AS INTEGER) * 1000 WHERE ns = :ns AND threadId = :threadId AND kind = :kind AND sourceId = :sourceId AND syncedAt IS NULL")
  suspend fun seenSynced(ns: String, threadId: String, kind: String, sourceId: String)

  /**
   * Unstamped rows survive this delete, so unsyncedSeen can still return them.
   */
  @Query("DELETE FROM video_thread_seen WHERE ns = :ns AND channelId = :channelId AND generation = :generation AND syncedAt IS NOT NULL")
  suspend fun dropSyncedSeen(ns: String, channelId: String, generation: Long)
  /**
   * Everything except 'synced' counts as open here, including 'failed', listed oldest first.
   */
  @Query("SELECT * FROM video_thread_op WHERE ns = :ns AND remoteLetterId = :riderId AND remoteThreadId = :sessionId AND remoteChatId = :runId AND status != 'synced' ORDER BY createdAt ASC")
  fun openOpsOf(ns: String, riderId: String, sessionId: String, runId: String): Flow<List<VideoThreadOpRow>>

  /**
   * COALESCE makes a namespace with no cards return 0 rather than null.
   */
  @Query("SELECT COALESCE(MAX(order_), 0) FROM video_thread_card WHERE ns = :ns")
  suspend fun maxOrder(ns: String): Long

  /**
   * Works like dropSyncedSeen, but limited to one thread rather than a channel and generation.
   */
  @Query("DELETE FROM video_thread_seen WHERE ns = :ns AND threadId = :threadId AND syncedAt IS NOT NULL")
  suspend fun dropSyncedSeenOfThread(ns: String, threadId: String)


  /**
   * Deletes the cards outright, whereas hideCard only sets their hidden flag.
   */
  @Query("DELETE FROM video_thread_card WHERE ns = :ns AND channelId = :channelId AND generation = :generation")
  suspend fun dropCards(ns: String, channelId: String, generation: Long)
}
