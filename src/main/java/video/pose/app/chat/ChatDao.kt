/*
 * Room data access for a chat store: messages, tombstones, members, group fences, per-owner sync
 * cursors, pending sends, voice chunks, blobs, byte reservations, file-deletion jobs and acks.
 * Messages are kept in a per-owner arrivalSeq order; liftArrivals then settleArrivals open a free
 * slot in that order, and the shift queries move the chat_sync cursors by the same step. Outgoing
 * work is found by queue queries over state columns (serverAccepted, endState, uploadState, blob
 * state), most taking an optional account filter that matches every account when null. Voice ends
 * move through endState values pending, incomplete, refused and uploaded, and the rearm queries
 * send terminal ones back to pending. The non-suspend comparison queries repeat some suspend
 * lookups and writes as blocking calls.
 */
package video.pose.app.chat

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RewriteQueriesToDropUnusedColumns
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

// ── Data access ────────────────────────────────────────────────────────────────
//
// Row queries are scoped by the local account owner wherever an owner is passed.

@Dao
internal interface ChatDao {

    // ── comparison (blocking) ────────────────────────────────────────────────────

    @Query("SELECT * FROM chat_messages WHERE localAccountOwnerId=:owner AND id=:id")
    fun comparisonMessage(owner: String, id: String): ChatMessageRow?

    @Query(
        "SELECT COUNT(*) FROM chat_messages " +
            "WHERE localAccountOwnerId=:owner AND groupId=:groupId",
    )
    /**
     * Counts the group's rows across every generation, unlike the generation-scoped counts further
     * down.
     */
    fun comparisonCount(owner: String, groupId: String): Int

    /**
     * Blocking read of the group's chat_groups row; null when the owner has no fence for that
     * group.
     */
    @Query("SELECT * FROM chat_groups WHERE localAccountOwnerId=:owner AND groupId=:groupId")
    fun comparisonMembership(owner: String, groupId: String): ChatGroupFenceRow?

    @Query(
        "SELECT * FROM chat_members WHERE localAccountOwnerId=:owner AND deviceId=:device",
    )
    /**
     * Blocking lookup of a member by device id; null when that device is not stored for the owner.
     */
    fun comparisonAuthor(owner: String, device: String): ChatMemberRow?

    @Query(
        "SELECT * FROM chat_messages WHERE localAccountOwnerId=:owner AND " +
            "authorDeviceId=:sender AND epochId=:epoch AND authorSeq=:seq",
    )
    /**
     * Blocking lookup of the message in one author slot (device, epoch, per-author sequence), the
     * same match messageByAuthor makes without its LIMIT 1.
     */
    fun comparisonAuthorSlot(
        owner: String,
        sender: String,
        epoch: String,
        seq: Long,
    ): ChatMessageRow?

    @Query("UPDATE chat_messages SET serverAccepted=:state, serverSeq=:seq WHERE localAccountOwnerId=:owner AND id=:id")
    fun comparisonSetAccepted(owner: String, id: String, state: String, seq: Long?)

    /**
     * Returns the distinct sourceAccountId values of rows with this id; the list is empty when no
     * such row exists.
     */
    @Query("SELECT DISTINCT sourceAccountId FROM chat_messages WHERE localAccountOwnerId=:owner AND id=:id")
    fun comparisonSourceAccounts(owner: String, id: String): List<String>

    /**
     * Blocking version of withdrawFor: true only when a tombstone from this sender device targets
     * the message in this group.
     */
    @Query(
        "SELECT EXISTS(SELECT 1 FROM chat_tombstones WHERE localAccountOwnerId=:owner AND groupId=:groupId AND senderDeviceId=:sender AND targetMessageId=:id)",
    )
    /**
     * EXISTS yields 0 or 1, which Room maps to false or true.
     */
    fun comparisonWithdrawn(owner: String, groupId: String, sender: String, id: String): Boolean

    /**
     * Blocking twin of tombstone; matches any sender, unlike comparisonWithdrawn.
     */
    @Query("SELECT * FROM chat_tombstones WHERE localAccountOwnerId=:owner AND groupId=:groupId AND targetMessageId=:id")
    fun comparisonTombstone(owner: String, groupId: String, id: String): ChatTombstoneRow?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insertComparison(row: ChatMessageRow): Long

    /**
     * Reads the owner's single chat_sync row, the same query as sync, without suspending.
     */
    @Query("SELECT * FROM chat_sync WHERE localAccountOwnerId=:owner")
    fun comparisonSelection(owner: String): ChatSyncRow?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun comparisonPutSelection(row: ChatSyncRow)

    /**
     * ABORT makes a duplicate key throw instead of overwriting an existing message; on success the
     * new rowId is returned.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertMessage(row: ChatMessageRow): Long

    /**
     * REPLACE lets a repeated withdrawal overwrite the stored tombstone rather than fail.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTombstone(row: ChatTombstoneRow)

    /**
     * REPLACE upserts a member: a row with the same key is deleted and the new one inserted.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putMember(row: ChatMemberRow)

    /**
     * Clears every member of the owner, used before the member list is written again with
     * putMember.
     */
    @Query("DELETE FROM chat_members WHERE localAccountOwnerId=:owner")
    suspend fun deleteMembers(owner: String)

    /**
     * REPLACE writes the whole chat_sync row, so every cursor column takes the value in the given
     * row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putSync(row: ChatSyncRow)

    /**
     * An UPDATE only, so with no chat_sync row for the owner nothing is written; putSync must have
     * created the row first.
     */
    @Query("UPDATE chat_sync SET lastSeenArrivalSeq=:cursor WHERE localAccountOwnerId=:owner")
    suspend fun setLastSeenArrivalSeq(owner: String, cursor: Long)

    /**
     * REPLACE keeps one pending send per key; writing it again overwrites the earlier row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putPendingSend(row: ChatPendingSendRow)

    /**
     * The IS NULL guard keeps the first withdrawal time: sends already withdrawn are not stamped
     * again.
     */
    @Query(
        "UPDATE chat_pending_sends SET withdrawnAtMs=:at WHERE localAccountOwnerId=:owner " +
            "AND groupId=:groupId AND withdrawnAtMs IS NULL",
    )
    /**
     * Returns how many sends were newly marked; 0 when the group had none left open.
     */
    suspend fun withdrawPendingSends(owner: String, groupId: String, at: Long): Int

    /**
     * All of the owner's pending sends, withdrawn ones included.
     */
    @Query("SELECT * FROM chat_pending_sends WHERE localAccountOwnerId=:owner")
    suspend fun pendingSends(owner: String): List<ChatPendingSendRow>

    /**
     * Looks a pending send up by packageId; null once deletePendingSend has removed it.
     */
    @Query("SELECT * FROM chat_pending_sends WHERE localAccountOwnerId=:owner AND packageId=:id")
    suspend fun pendingSend(owner: String, id: String): ChatPendingSendRow?

    @Query("DELETE FROM chat_pending_sends WHERE localAccountOwnerId=:owner AND packageId=:id")
    suspend fun deletePendingSend(owner: String, id: String)

    /**
     * Selects own voice rows that failed locally and were never accepted, still have a voice file,
     * have no end written yet and were not refused, oldest first. id breaks ties between equal
     * sentAtMs so paging order stays stable.
     */
    @Transaction
    @RewriteQueriesToDropUnusedColumns
    @Query(
        "SELECT * FROM chat_messages WHERE localAccountOwnerId=:owner " +
            "AND state='failedLocal' AND serverAccepted='pending' " +
            "AND voicePath IS NOT NULL AND endJson IS NULL AND endState != 'refused' " +
            "AND (:account IS NULL OR sourceAccountId=:account) " +
            "ORDER BY sentAtMs ASC, id ASC LIMIT :limit",
    )
    /**
     * A null account matches rows of every source account; a non-null one keeps only rows of that
     * account.
     */
    suspend fun failedOwnVoices(owner: String, limit: Int, account: String? = null): List<ChatMessageRow>

    // ── pull cursors ─────────────────────────────────────────────────────────────

    @Query("SELECT * FROM chat_sync WHERE localAccountOwnerId=:owner")
    suspend fun sync(owner: String): ChatSyncRow?

    @Query("SELECT * FROM chat_sync WHERE localAccountOwnerId=:owner")
    fun selectedChannelFlow(owner: String): Flow<SelectedChannel?>

    /**
     * Emits the selected group id again whenever chat_sync changes; emits null when the owner has
     * no row or no selection.
     */
    @Query("SELECT selectedGroupId FROM chat_sync WHERE localAccountOwnerId=:owner")
    fun selectedGroupFlow(owner: String): Flow<String?>

    /**
     * Moves the action cursor up by one when it is at or past `from`, the same one-step shift
     * settleArrivals gives message rows. With from=5, a cursor at 7 becomes 8 and one at 4 stays.
     */
    @Query("UPDATE chat_sync SET actionArrivalSeq=actionArrivalSeq+1 WHERE localAccountOwnerId=:owner AND actionArrivalSeq>=:from")
    suspend fun shiftActionArrivals(owner: String, from: Long)

    /**
     * Same one-step shift as shiftActionArrivals, applied to the account cursor.
     */
    @Query("UPDATE chat_sync SET accountArrivalSeq=accountArrivalSeq+1 WHERE localAccountOwnerId=:owner AND accountArrivalSeq>=:from")
    suspend fun shiftAccountArrivals(owner: String, from: Long)

    /**
     * Same one-step shift as shiftActionArrivals, applied to the sync cursor.
     */
    @Query("UPDATE chat_sync SET syncArrivalSeq=syncArrivalSeq+1 WHERE localAccountOwnerId=:owner AND syncArrivalSeq>=:from")
    suspend fun shiftSyncArrivals(owner: String, from: Long)

    // ── messages ─────────────────────────────────────────────────────────────────

    @Query("SELECT MAX(arrivalSeq) FROM chat_messages WHERE localAccountOwnerId=:owner")
    suspend fun maxArrivalSeq(owner: String): Long?

    @Query("SELECT MIN(arrivalSeq) FROM chat_messages WHERE localAccountOwnerId=:owner")
    suspend fun minArrivalSeq(owner: String): Long?

    @Query(
        "SELECT COUNT(*) FROM chat_messages WHERE localAccountOwnerId=:owner AND groupId=:groupId " +
            "AND generation=:generation AND authorDeviceId != :self AND state NOT IN ('received','deleted_locally')",
    )
    /**
     * Counts only other devices' rows in this generation; rows already received or hidden locally
     * are not unread.
     */
    suspend fun unreadCount(owner: String, groupId: String, generation: Long, self: String): Int

    /**
     * Lifts every row whose arrivalSeq lies in [from, lift) by `lift`, out of the way of the unique
     * arrival index; settleArrivals then brings them back one above where they were, so slot
     * `from` is freed.
     */
    @Query("UPDATE chat_messages SET arrivalSeq=arrivalSeq+:lift WHERE localAccountOwnerId=:owner AND arrivalSeq>=:from AND arrivalSeq<:lift")
    suspend fun liftArrivals(owner: String, from: Long, lift: Long)

    /**
     * Unlike unreadCount this has no author filter, so own rows that are not received also count.
     */
    @Query(
        "SELECT MIN(arrivalSeq) FROM chat_messages WHERE localAccountOwnerId=:owner AND groupId = :groupId " +
            "AND generation = :generation AND state != 'received' AND arrivalSeq >= :since",
    )
    /**
     * Returns the lowest qualifying arrivalSeq at or above `since`, or null when none qualifies.
     */
    suspend fun firstArrivalSince(owner: String, groupId: String, generation: Long, since: Long): Long?

    @Query(
        "SELECT MIN(arrivalSeq) FROM chat_messages WHERE localAccountOwnerId=:owner AND groupId = :groupId " +
            "AND generation = :generation AND state != 'received' AND arrivalSeq > :after AND arrivalSeq <= :before",
    )
    /**
     * The window is half-open: `after` is excluded and `before` is included; e.g. after=10,
     * before=20 checks 11 through 20.
     */
    suspend fun firstUnseenArrival(owner: String, groupId: String, generation: Long, after: Long, before: Long): Long?

    @Query(
        "SELECT id FROM chat_messages " +
            "WHERE localAccountOwnerId=:owner AND groupId = :groupId AND generation = :generation " +
            "AND authorDeviceId != :self AND state != 'received' AND arrivalSeq <= :through ORDER BY arrivalSeq ASC LIMIT :limit",
    )
    /**
     * Ids of other devices' unreceived rows up to `through`, oldest arrival first, capped at
     * `limit`, ready to be passed to markSeen one at a time.
     */
    suspend fun unseenIds(owner: String, groupId: String, generation: Long, self: String, through: Long, limit: Int): List<String>

    /**
     * The state guard makes this idempotent: a row already received keeps its first seenAtMs.
     */
    @Query(
        "UPDATE chat_messages SET state = 'received', seenAtMs = :at WHERE localAccountOwnerId=:owner AND id = :id " +
            "AND state != 'received'",
    )
    /**
     * Returns 1 when the row changed and 0 when it was already received or does not exist.
     */
    suspend fun markSeen(owner: String, id: String, at: Long): Int

    /**
     * Only the first call stamps heardAtMs; later calls leave it and return 0.
     */
    @Query(
        "UPDATE chat_messages SET heardAtMs = :at WHERE localAccountOwnerId=:owner AND id = :id " +
            "AND heardAtMs IS NULL",
    )
    /**
     * The returned count tells the caller whether this was the first hearing.
     */
    suspend fun markHeard(owner: String, id: String, at: Long): Int

    // ── trimming ─────────────────────────────────────────────────────────────────

    @Query(
        "SELECT * FROM chat_messages WHERE localAccountOwnerId=:owner AND pinned = 0 AND marker IS NULL " +
            "AND arrivalSeq > :after AND sentAtMs <= :recentSince " +
            "AND (voicePath IS NULL OR sentAtMs <= :ownVoiceSince) " +
            "ORDER BY arrivalSeq LIMIT :limit",
    )
    /**
     * Trim page after the `after` cursor: unpinned, non-marker rows sent at or before recentSince;
     * rows with a voice file must also be sent at or before ownVoiceSince. Pass the last returned
     * arrivalSeq as the next `after`.
     */
    suspend fun trimCandidates(
        owner: String, after: Long, recentSince: Long, ownVoiceSince: Long, limit: Int,
    ): List<ChatMessageRow>

    /**
     * Suspend lookup by id within the owner; null when absent.
     */
    @Query("SELECT * FROM chat_messages WHERE localAccountOwnerId=:owner AND id=:id")
    suspend fun message(owner: String, id: String): ChatMessageRow?

    @Query("SELECT * FROM chat_messages WHERE localAccountOwnerId=:owner ORDER BY arrivalSeq")
    suspend fun allMessages(owner: String): List<ChatMessageRow>

    /**
     * LIMIT 1 returns at most one row even if several share the same author slot.
     */
    @Query(
        "SELECT * FROM chat_messages WHERE localAccountOwnerId=:owner " +
            "AND authorDeviceId = :sender AND epochId = :epoch AND authorSeq = :authorSeq " +
            "LIMIT 1",
    )
    /**
     * Suspend counterpart of comparisonAuthorSlot.
     */
    suspend fun messageByAuthor(owner: String, sender: String, epoch: String, authorSeq: Long): ChatMessageRow?

    @Query("DELETE FROM chat_messages WHERE localAccountOwnerId=:owner AND id = :id")
    suspend fun deleteMessage(owner: String, id: String)

    /**
     * Any sender's tombstone for the target message in this group; null when there is none.
     */
    @Query("SELECT * FROM chat_tombstones WHERE localAccountOwnerId=:owner AND groupId = :groupId AND targetMessageId = :id")
    suspend fun tombstone(owner: String, groupId: String, id: String): ChatTombstoneRow?

    @Query(
        "SELECT EXISTS(SELECT 1 FROM chat_tombstones WHERE localAccountOwnerId=:owner AND groupId = :groupId " +
            "AND targetMessageId = :id AND byAccount = 1)",
    )
    /**
     * True only for a tombstone flagged byAccount, whatever its sender device.
     */
    suspend fun withdrawByAccountFor(owner: String, groupId: String, id: String): Boolean

    /**
     * Requires the tombstone to come from this sender device; a tombstone from another device does
     * not count.
     */
    @Query(
        "SELECT EXISTS(SELECT 1 FROM chat_tombstones WHERE localAccountOwnerId=:owner AND groupId = :groupId " +
            "AND senderDeviceId = :sender AND targetMessageId = :id)",
    )
    /**
     * Suspend counterpart of comparisonWithdrawn.
     */
    suspend fun withdrawFor(owner: String, groupId: String, sender: String, id: String): Boolean

    /**
     * Picks rows that failed locally, plus rows the server accepted without giving them a
     * serverSeq yet, ordered by send time.
     */
    @Query(
        "SELECT * FROM chat_messages WHERE localAccountOwnerId=:owner AND (state = 'failedLocal' " +
            "OR (serverAccepted = 'accepted' AND serverSeq IS NULL)) ORDER BY sentAtMs",
    )
    /**
     * The query does not look at voicePath, so any message in those states is returned.
     */
    suspend fun openOwnVoices(owner: String): List<ChatMessageRow>

    /**
     * Chunk rows are keyed by message id and index only; the query does not filter by owner.
     */
    @Query("SELECT * FROM chat_voice_chunks WHERE messageId=:id AND idx=:idx")
    suspend fun chunk(id: String, idx: Int): ChatVoiceChunkRow?

    @Query("SELECT * FROM chat_voice_chunks WHERE messageId=:id ORDER BY idx")
    suspend fun chunks(id: String): List<ChatVoiceChunkRow>

    /** Indexes of the message's chunks that are already uploaded. */
    @Query("SELECT idx FROM chat_voice_chunks WHERE messageId=:id AND uploadState='uploaded'")
    suspend fun chunkIndices(id: String): List<Int>

    /**
     * COALESCE turns the empty SUM into 0, so a message with no chunks yields 0 rather than null.
     */
    @Query("SELECT COALESCE(SUM(aus), 0) FROM chat_voice_chunks WHERE messageId=:id")
    suspend fun chunkAus(id: String): Int

    /**
     * Marks one chunk done; chunkIndices then reports its index.
     */
    @Query("UPDATE chat_voice_chunks SET uploadState='uploaded' WHERE messageId=:id AND idx=:idx")
    suspend fun setChunkUploaded(id: String, idx: Int)

    /**
     * Puts a chunk back in the upload queue; chunksToUpload and liveVoicesWithFreshChunks pick it
     * up again.
     */
    @Query("UPDATE chat_voice_chunks SET uploadState='pending' WHERE messageId=:messageId AND idx=:idx")
    suspend fun setChunkPending(messageId: String, idx: Int)

    /**
     * Removes every chunk of the message in one statement.
     */
    @Query("DELETE FROM chat_voice_chunks WHERE messageId=:id")
    suspend fun deleteChunks(id: String)

    /**
     * Total stored PCM bytes across all owners; null when no chunks exist.
     */
    @Query("SELECT SUM(length(pcm)) FROM chat_voice_chunks")
    suspend fun voiceBytes(): Long?

    @Query("SELECT COALESCE(SUM(length(pcm)), 0) FROM chat_voice_chunks WHERE messageId=:id")
    suspend fun voiceBytesFor(id: String): Long

    /**
     * Lowest server sequence held locally for this group generation; rows still without a
     * serverSeq are skipped.
     */
    @Query(
        "SELECT MIN(serverSeq) FROM chat_messages WHERE localAccountOwnerId=:owner AND groupId = :groupId AND generation = :generation AND serverSeq IS NOT NULL",
    )
    /**
     * Null when no row in the generation has a serverSeq yet.
     */
    suspend fun minServerSeq(owner: String, groupId: String, generation: Long): Long?

    @Query(
        "SELECT * FROM chat_messages WHERE localAccountOwnerId=:owner AND groupId = :groupId AND generation = :generation " +
            "AND arrivalSeq < :arrivalSeq ORDER BY arrivalSeq DESC LIMIT 1",
    )
    /**
     * Returns the nearest row strictly before arrivalSeq, not the row at it; e.g. with rows at 3,
     * 5 and 9, passing 9 yields the row at 5.
     */
    suspend fun messageAtArrival(owner: String, groupId: String, generation: Long, arrivalSeq: Long): ChatMessageRow?

    @Query(
        "SELECT * FROM chat_messages WHERE localAccountOwnerId=:owner AND groupId = :groupId AND generation = :generation " +
            "AND serverSeq > :seq ORDER BY serverSeq ASC LIMIT 1",
    )
    /**
     * Nearest row with a larger serverSeq; rows whose serverSeq is null never match the
     * comparison.
     */
    suspend fun serverSeqAfter(owner: String, groupId: String, generation: Long, seq: Long): ChatMessageRow?

    @Query(
        "SELECT * FROM chat_messages WHERE localAccountOwnerId=:owner AND groupId = :groupId AND generation = :generation " +
            "AND serverSeq < :seq ORDER BY serverSeq DESC LIMIT 1",
    )
    /**
     * Nearest row with a smaller serverSeq, the mirror of serverSeqAfter.
     */
    suspend fun serverSeqBefore(owner: String, groupId: String, generation: Long, seq: Long): ChatMessageRow?

    @Query(
        "SELECT * FROM chat_messages WHERE localAccountOwnerId=:owner AND groupId = :groupId AND generation = :generation " +
            "ORDER BY arrivalSeq",
    )
    /**
     * Whole generation in arrival order, with no page limit.
     */
    suspend fun messages(owner: String, groupId: String, generation: Long): List<ChatMessageRow>

    /**
     * Rows strictly after the given arrivalSeq; passing the last seen value returns only newer
     * rows.
     */
    @Query(
        "SELECT * FROM chat_messages WHERE localAccountOwnerId=:owner AND groupId = :groupId AND generation = :generation " +
            "AND arrivalSeq > :after ORDER BY arrivalSeq",
    )
    /**
     * The result is not capped; messagesPage is the limited form.
     */
    suspend fun messagesAfter(owner: String, groupId: String, generation: Long, after: Long): List<ChatMessageRow>

    /**
     * Rows of the same group from every other generation, in arrival order.
     */
    @Query(
        "SELECT * FROM chat_messages WHERE localAccountOwnerId=:owner AND groupId = :groupId AND generation != :generation " +
            "ORDER BY arrivalSeq",
    )
    /**
     * Lets callers find a group's rows left over from earlier generations.
     */
    suspend fun messagesNotOfGeneration(owner: String, groupId: String, generation: Long): List<ChatMessageRow>

    /**
     * Keyset paging: pass the last arrivalSeq of one page as `after` to fetch the next.
     */
    @Query(
        "SELECT * FROM chat_messages WHERE localAccountOwnerId=:owner AND groupId = :groupId AND generation = :generation " +
            "AND arrivalSeq > :after ORDER BY arrivalSeq LIMIT :limit",
    )
    /**
     * Returns fewer than `limit` rows once the generation is exhausted.
     */
    suspend fun messagesPage(owner: String, groupId: String, generation: Long, after: Long, limit: Int): List<ChatMessageRow>

    /**
     * Only rows carrying a marker, the ones trimCandidates never returns.
     */
    @Query(
        "SELECT * FROM chat_messages WHERE localAccountOwnerId=:owner AND groupId = :groupId AND generation = :generation " +
            "AND marker IS NOT NULL ORDER BY arrivalSeq",
    )
    /**
     * Marker rows of one group generation, in arrival order.
     */
    suspend fun metaRows(owner: String, groupId: String, generation: Long): List<ChatMessageRow>

    /**
     * Must run after liftArrivals with the same lift: with from=5 and lift=100, rows 5, 6, 7
     * become 105, 106, 107 and then 6, 7, 8, leaving slot 5 empty. The lift must exceed every
     * arrivalSeq already stored for the owner; a row already at or above it would be moved down
     * here without having been lifted.
     */
    @Query(
        "UPDATE chat_messages SET arrivalSeq=arrivalSeq-:lift+1 " +
            "WHERE localAccountOwnerId=:owner AND arrivalSeq>=:lift",
    )
    /**
     * Every row that liftArrivals lifted comes back one above its old arrivalSeq; rows below
     * `lift` are not touched.
     */
    suspend fun settleArrivals(owner: String, lift: Long)

    /**
     * Clears seenAtMs on rows older than the given serverSeq; state is left alone and rows with a
     * null serverSeq are not matched.
     */
    @Query(
        "UPDATE chat_messages SET seenAtMs = NULL WHERE localAccountOwnerId=:owner AND groupId = :groupId " +
            "AND generation = :generation AND serverSeq < :seq AND seenAtMs IS NOT NULL",
    )
    /**
     * Returns how many rows were reopened.
     */
    suspend fun reopenOlder(owner: String, groupId: String, generation: Long, seq: Long): Int

    /**
     * Pinned rows are skipped by trimCandidates.
     */
    @Query("UPDATE chat_messages SET pinned = :pinned WHERE localAccountOwnerId=:owner AND id = :id")
    suspend fun setPinned(owner: String, id: String, pinned: Boolean)

    /**
     * Hides the row whatever its current state and overwrites seenAtMs; returns 0 only when the id
     * is absent.
     */
    @Query("UPDATE chat_messages SET state = 'deleted_locally', seenAtMs = :at WHERE localAccountOwnerId=:owner AND id = :id")
    suspend fun hide(owner: String, id: String, at: Long): Int

    /**
     * Unlike hide, rows already hidden are skipped, so their seenAtMs is kept.
     */
    @Query(
        "UPDATE chat_messages SET state = 'deleted_locally', seenAtMs = :at WHERE localAccountOwnerId=:owner AND groupId = :groupId AND generation = :generation " +
            "AND id IN (:ids) AND state != 'deleted_locally'",
    )
    /**
     * The count covers only newly hidden rows; ids outside this group generation are ignored.
     */
    suspend fun hideIn(owner: String, groupId: String, generation: Long, ids: List<String>, at: Long): Int

    /**
     * Filters the given ids down to those stored in this group generation.
     */
    @Query("SELECT id FROM chat_messages WHERE localAccountOwnerId=:owner AND groupId = :groupId AND generation = :generation " +
        "AND id IN (:ids)")
    /**
     * Result order follows the table, not the order of the ids passed in.
     */
    suspend fun idsIn(owner: String, groupId: String, generation: Long, ids: List<String>): List<String>

    /**
     * Writes acceptance state and serverSeq together; a null seq clears any stored sequence.
     */
    @Query("UPDATE chat_messages SET serverAccepted=:state, serverSeq=:seq WHERE localAccountOwnerId=:owner AND id = :id")
    suspend fun setServerAccepted(owner: String, id: String, state: String, seq: Long?)

    /**
     * Overwrites state with no guard; markSeen and hideIn are the guarded writes.
     */
    @Query("UPDATE chat_messages SET state = :state WHERE localAccountOwnerId=:owner AND id = :id")
    suspend fun setState(owner: String, id: String, state: String)

    /**
     * Rows with complete = 0 and a voice file are listed by incompleteVoices.
     */
    @Query("UPDATE chat_messages SET complete = :complete WHERE localAccountOwnerId=:owner AND id = :id")
    suspend fun setComplete(owner: String, id: String, complete: Boolean)

    /**
     * Only moves the deadline earlier: 0 counts as unset. With liveUntilMs 5000, at=3000 sets
     * 3000, while at=7000 changes nothing and returns 0.
     */
    @Query(
        "UPDATE chat_messages SET liveUntilMs = :at WHERE localAccountOwnerId=:owner AND id = :id " +
            "AND (liveUntilMs = 0 OR liveUntilMs > :at)",
    )
    /**
     * Returns 1 when the deadline was changed.
     */
    suspend fun tightenLiveUntil(owner: String, id: String, at: Long): Int

    /**
     * Passing null clears the pending clip; pendingClipRefs counts rows still pointing at a clip.
     */
    @Query("UPDATE chat_messages SET pendingClipId = :clipId WHERE localAccountOwnerId=:owner AND id = :id")
    suspend fun setPendingClip(owner: String, id: String, clipId: String?)

    /**
     * Counts the group's rows across every generation.
     */
    @Query("SELECT COUNT(*) FROM chat_messages WHERE localAccountOwnerId=:owner AND groupId = :groupId")
    suspend fun messageCount(owner: String, groupId: String): Int

    /**
     * Keeps rows that have a target group or no marker, leaving out marker rows without a target
     * and rows hidden locally.
     */
    @Query(
        "SELECT * FROM chat_messages WHERE localAccountOwnerId=:owner " +
            "AND (targetGroupId IS NOT NULL OR marker IS NULL) AND state != 'deleted_locally'",
    )
    /**
     * Returns every matching row for the owner without a limit.
     */
    suspend fun scheduleRows(owner: String): List<ChatMessageRow>

    /**
     * Counts rows of the given group still waiting for server acceptance, hidden ones excluded.
     */
    @Query(
        "SELECT COUNT(*) FROM chat_messages WHERE localAccountOwnerId=:owner AND groupId = :selected " +
            "AND serverAccepted = 'pending' AND state != 'deleted_locally'",
    )
    /**
     * The count has no author filter; any pending row in the group is counted.
     */
    suspend fun retainedOwnPendingCount(owner: String, selected: String): Int

    // ── voice ends ───────────────────────────────────────────────────────────────

    @Query(
        "UPDATE chat_messages SET endJson = :endJson, endSig = :endSig, endState = 'pending' " +
            "WHERE localAccountOwnerId=:owner AND id = :id AND endJson IS NULL",
    )
    /**
     * Writes an end only once: the IS NULL guard makes a second call return 0 and keep the first
     * end and signature.
     */
    suspend fun setEnd(owner: String, id: String, endJson: String, endSig: String): Int

    /**
     * Marks the end incomplete; voicesToRepair lists such rows and the rearm queries can later
     * return them to pending.
     */
    @Query("UPDATE chat_messages SET endState = 'incomplete' WHERE localAccountOwnerId=:owner AND id = :id")
    suspend fun setEndIncomplete(owner: String, id: String)

    /**
     * Returns the end to the upload queue read by endsToUploadAfter.
     */
    @Query("UPDATE chat_messages SET endState = 'pending' WHERE localAccountOwnerId=:owner AND id = :id")
    suspend fun setEndPending(owner: String, id: String)

    /**
     * Refused ends stop being uploaded until rearmed, and failedOwnVoices skips them.
     */
    @Query("UPDATE chat_messages SET endState = 'refused' WHERE localAccountOwnerId=:owner AND id = :id")
    suspend fun setEndRefused(owner: String, id: String)

    /**
     * Uploaded ends become candidates for ownVoicesToVerify.
     */
    @Query("UPDATE chat_messages SET endState = 'uploaded' WHERE localAccountOwnerId=:owner AND id = :id")
    suspend fun setEndUploaded(owner: String, id: String)

    /**
     * Upload queue for ends still pending, paged by arrivalSeq after the cursor; a null account
     * matches all accounts.
     */
    @Query(
        "SELECT * FROM chat_messages WHERE localAccountOwnerId=:owner AND endJson IS NOT NULL " +
            "AND endState = 'pending' AND arrivalSeq > :after " +
            "AND (:account IS NULL OR sourceAccountId = :account) ORDER BY arrivalSeq LIMIT :limit",
    )
    /**
     * Pass the last arrivalSeq returned as `after` to continue.
     */
    suspend fun endsToUploadAfter(owner: String, after: Long, limit: Int, account: String? = null): List<ChatMessageRow>

    @Query(
        "SELECT * FROM chat_messages WHERE localAccountOwnerId=:owner AND endJson IS NOT NULL " +
            "AND endState IN ('refused','incomplete') " +
            "AND (:account IS NULL OR sourceAccountId = :account) ORDER BY arrivalSeq LIMIT :limit",
    )
    /**
     * Lists ends in the two terminal states, 50 at a time by default, without a cursor.
     */
    suspend fun ownEndsToRearm(owner: String, limit: Int = 50, account: String? = null): List<ChatMessageRow>

    /**
     * Bulk form of the rearm: every refused or incomplete end of the owner goes back to pending at
     * once.
     */
    @Query(
        "UPDATE chat_messages SET endState = 'pending' WHERE localAccountOwnerId=:owner " +
            "AND endJson IS NOT NULL AND endState IN ('refused','incomplete')",
    )
    /**
     * Returns how many ends were rearmed.
     */
    suspend fun rearmTerminalVoices(owner: String): Int

    @Query(
        "SELECT * FROM chat_messages WHERE localAccountOwnerId=:owner AND voicePath IS NOT NULL " +
            "AND endState = 'uploaded' AND voiceVerified = 0 ORDER BY arrivalSeq LIMIT :limit",
    )
    /**
     * Uploaded voice rows not yet verified, oldest arrival first.
     */
    suspend fun ownVoicesToVerify(owner: String, limit: Int): List<ChatMessageRow>

    /**
     * Once set, ownVoicesToVerify no longer returns the row.
     */
    @Query("UPDATE chat_messages SET voiceVerified = 1 WHERE localAccountOwnerId=:owner AND id = :id")
    suspend fun setVoiceVerified(owner: String, id: String)

    /**
     * The counter stops at `limit`: with limit 3 it goes 0, 1, 2, 3 and further calls change
     * nothing.
     */
    @Query(
        "UPDATE chat_messages SET verifyFailures = verifyFailures + 1 WHERE localAccountOwnerId=:owner " +
            "AND id = :id AND verifyFailures < :limit",
    )
    /**
     * The call returns nothing, so callers cannot tell whether the cap was reached from this call.
     */
    suspend fun noteVoiceVerifyFailure(owner: String, id: String, limit: Int)

    @Query(
        "SELECT * FROM chat_messages WHERE localAccountOwnerId=:owner AND voicePath IS NOT NULL " +
            "AND complete = 0 AND arrivalSeq > :after ORDER BY arrivalSeq LIMIT :limit",
    )
    /**
     * Voice rows whose complete flag is still off, paged after the arrival cursor.
     */
    suspend fun incompleteVoices(owner: String, after: Long, limit: Int): List<ChatMessageRow>

    @Query(
        "SELECT * FROM chat_messages WHERE localAccountOwnerId=:owner AND voicePath IS NOT NULL " +
            "AND endState = 'incomplete' AND state != 'deleted_locally' AND arrivalSeq > :after " +
            "ORDER BY arrivalSeq LIMIT :limit",
    )
    /**
     * Incomplete-end voice rows the owner has not hidden, paged after the arrival cursor.
     */
    suspend fun voicesToRepair(owner: String, after: Long, limit: Int): List<ChatMessageRow>

    // ── live voices ──────────────────────────────────────────────────────────────

    @Query(
        "SELECT * FROM chat_messages WHERE localAccountOwnerId=:owner AND liveSession = :session " +
            "AND liveUntilMs > :now ORDER BY arrivalSeq LIMIT :limit",
    )
    /**
     * The session default is read from ChatLiveSession at each call, so only rows of the current
     * live session still live at `now` are returned.
     */
    suspend fun liveMessages(
        owner: String, now: Long, limit: Int, session: String = ChatLiveSession.id,
    ): List<ChatMessageRow>

    /**
     * The limit counts chunks, not messages; ordering by message then index keeps each message's
     * chunks together and in order.
     */
    @Query(
        "SELECT c.* FROM chat_voice_chunks c INNER JOIN chat_messages m ON c.messageId = m.id " +
            "WHERE m.localAccountOwnerId=:owner AND m.liveSession = :session AND m.liveUntilMs > :now " +
            "ORDER BY c.messageId, c.idx LIMIT :limit",
    )
    /**
     * Rows share the live-session and liveUntilMs filter of liveMessages.
     */
    suspend fun liveChunks(
        owner: String, now: Long, limit: Int, session: String = ChatLiveSession.id,
    ): List<ChatVoiceChunkRow>

    /**
     * Current-session rows sent at or after `since` that the server has not accepted yet.
     */
    @Query(
        "SELECT * FROM chat_messages WHERE localAccountOwnerId=:owner AND liveSession = :session " +
            "AND sentAtMs >= :since AND serverAccepted = 'pending' " +
            "AND (:account IS NULL OR sourceAccountId = :account) ORDER BY arrivalSeq LIMIT :limit",
    )
    /**
     * A null account matches every source account.
     */
    suspend fun liveVoicesToPush(
        owner: String, since: Long, limit: Int, session: String = ChatLiveSession.id, account: String? = null,
    ): List<ChatMessageRow>

    /**
     * Live messages that still have at least one chunk pending upload; the EXISTS check does not
     * fetch the chunks.
     */
    @Query(
        "SELECT m.* FROM chat_messages m WHERE m.localAccountOwnerId=:owner AND m.liveSession = :session " +
            "AND m.liveUntilMs > :now AND (:account IS NULL OR m.sourceAccountId = :account) " +
            "AND EXISTS(SELECT 1 FROM chat_voice_chunks c WHERE c.messageId = m.id AND c.uploadState = 'pending') " +
            "ORDER BY m.arrivalSeq LIMIT :limit",
    )
    /**
     * Note the parameter order: limit comes before now here, unlike liveMessages.
     */
    suspend fun liveVoicesWithFreshChunks(
        owner: String, limit: Int, now: Long, session: String = ChatLiveSession.id, account: String? = null,
    ): List<ChatMessageRow>

    // ── members ──────────────────────────────────────────────────────────────────

    @Query("SELECT * FROM chat_members WHERE localAccountOwnerId=:owner ORDER BY displayName")
    suspend fun members(owner: String): List<ChatMemberRow>

    // ── acks ─────────────────────────────────────────────────────────────────────

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAck(row: ChatAckRow): Long

    /**
     * True when this peer's ack for the message is stored.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM chat_acks WHERE localAccountOwnerId=:owner AND messageId = :id AND ackedBy = :peer)")
    suspend fun hasAck(owner: String, peer: String, id: String): Boolean

    /**
     * Every peer that acked the message, in table order.
     */
    @Query("SELECT ackedBy FROM chat_acks WHERE localAccountOwnerId=:owner AND messageId = :id")
    suspend fun ackPeers(owner: String, id: String): List<String>

    /**
     * Removes all stored acks for the message; the localAcks counter on the message row is not
     * changed.
     */
    @Query("DELETE FROM chat_acks WHERE localAccountOwnerId=:owner AND messageId = :id")
    suspend fun deleteAcks(owner: String, id: String)

    /**
     * Adds `count` to the stored ack counter; a negative count lowers it.
     */
    @Query("UPDATE chat_messages SET localAcks = localAcks + :count WHERE localAccountOwnerId=:owner AND id = :id")
    suspend fun addLocalAcks(owner: String, id: String, count: Int)

    // ── push ─────────────────────────────────────────────────────────────────────

    @Query(
        "SELECT * FROM chat_messages WHERE localAccountOwnerId=:owner AND " +
            "serverAccepted = 'pending' AND state != 'deleted_locally' AND state != 'draft' " +
            "AND (:account IS NULL OR sourceAccountId = :account) " +
            "ORDER BY arrivalSeq LIMIT :limit",
    )
    suspend fun messagesToPush(owner: String, limit: Int, account: String? = null): List<ChatMessageRow>

    @Query(
        "SELECT * FROM chat_messages WHERE localAccountOwnerId=:owner AND " +
            "action = 'd' AND serverAccepted = 'pending' " +
            "AND (:account IS NULL OR sourceAccountId = :account) " +
            "ORDER BY arrivalSeq LIMIT :limit",
    )
    suspend fun withdrawsToPush(owner: String, limit: Int, account: String? = null): List<ChatMessageRow>

    // ── local groups ─────────────────────────────────────────────────────────────

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putGroupFence(row: ChatGroupFenceRow)

    /**
     * All fences of the owner ordered by group id.
     */
    @Query("SELECT * FROM chat_groups WHERE localAccountOwnerId=:owner ORDER BY groupId")
    suspend fun groupFences(owner: String): List<ChatGroupFenceRow>

    /**
     * Same query as groupFences, re-emitted whenever chat_groups changes.
     */
    @Query("SELECT * FROM chat_groups WHERE localAccountOwnerId=:owner ORDER BY groupId")
    fun groupFencesFlow(owner: String): Flow<List<ChatGroupFenceRow>>

    /**
     * Null when the owner has no fence for the group.
     */
    @Query("SELECT * FROM chat_groups WHERE localAccountOwnerId=:owner AND groupId = :groupId")
    suspend fun groupFence(owner: String, groupId: String): ChatGroupFenceRow?

    // Returns the affected row count.
    @Query("DELETE FROM chat_groups WHERE localAccountOwnerId=:owner AND groupId = :groupId")
    suspend fun deleteGroupFence(owner: String, groupId: String): Int

    /**
     * Groups holding more than `rows` messages across all generations, largest first.
     */
    @Query("SELECT groupId FROM chat_messages WHERE localAccountOwnerId=:owner " +
        "GROUP BY groupId HAVING COUNT(*) > :rows ORDER BY COUNT(*) DESC")
    /**
     * A group with exactly `rows` messages is not returned.
     */
    suspend fun groupsOver(owner: String, rows: Int): List<String>

    // ── blobs ────────────────────────────────────────────────────────────────────

    @Query("SELECT * FROM chat_blobs WHERE localAccountOwnerId=:owner ORDER BY lastUsedMs DESC")
    suspend fun blobs(owner: String): List<ChatBlobRow>

    /**
     * Unpinned blobs last used before `before` that no message of the owner refers to by blobId.
     */
    @Query(
        "SELECT * FROM chat_blobs b WHERE b.localAccountOwnerId=:owner AND b.pinned = 0 AND b.lastUsedMs < :before " +
            "AND NOT EXISTS(SELECT 1 FROM chat_messages m WHERE m.localAccountOwnerId=:owner AND m.blobId = b.chatId)",
    )
    /**
     * pendingClipId references are not checked here; pendingClipRefs counts them separately.
     */
    suspend fun unreferencedBlobs(owner: String, before: Long): List<ChatBlobRow>

    /**
     * REPLACE writes the whole blob row, overwriting state, pinned and lastUsedMs of an existing
     * one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putBlob(row: ChatBlobRow)

    /**
     * Looks the blob up by chatId across all owners.
     */
    @Query("SELECT * FROM chat_blobs WHERE chatId = :id")
    suspend fun blob(id: String): ChatBlobRow?

    @Query("DELETE FROM chat_blobs WHERE localAccountOwnerId=:owner AND chatId = :id")
    suspend fun deleteBlob(owner: String, id: String)

    /**
     * Paths of every stored blob across all owners.
     */
    @Query("SELECT blobPath FROM chat_blobs")
    suspend fun allBlobPaths(): List<String>

    /**
     * Paths of every queued file deletion across all owners.
     */
    @Query("SELECT storagePath FROM chat_deletions")
    suspend fun allDeletionPaths(): List<String>

    /**
     * Null when no blob rows exist; covers all owners.
     */
    @Query("SELECT SUM(size) FROM chat_blobs")
    suspend fun blobBytes(): Long?

    @Query("SELECT SUM(size) FROM chat_deletions")
    suspend fun deletionBytes(): Long?

    @Query("SELECT COUNT(*) FROM chat_messages WHERE localAccountOwnerId=:owner AND blobId = :blobId AND id != :exceptId")
    suspend fun blobRefs(owner: String, blobId: String, exceptId: String): Int

    /**
     * Counts references from every owner's messages, unlike blobRefs.
     */
    @Query("SELECT COUNT(*) FROM chat_messages WHERE blobId = :blobId")
    suspend fun blobRefsAny(blobId: String): Int

    /**
     * Counts messages of any owner whose pending clip points at this blob.
     */
    @Query("SELECT COUNT(*) FROM chat_messages WHERE pendingClipId = :blobId")
    suspend fun pendingClipRefs(blobId: String): Int

    /**
     * One message of the owner using the blob; LIMIT 1 picks an arbitrary one when several share
     * it.
     */
    @Query("SELECT * FROM chat_messages WHERE localAccountOwnerId=:owner AND blobId = :blobId LIMIT 1")
    suspend fun messageForBlob(owner: String, blobId: String): ChatMessageRow?

    @Query(
        "SELECT * FROM chat_messages WHERE localAccountOwnerId=:owner AND blobId IS NOT NULL " +
            "AND arrivalSeq > :after ORDER BY arrivalSeq LIMIT :limit",
    )
    /**
     * Messages carrying a blob, paged by arrivalSeq after the cursor.
     */
    suspend fun blobMessages(owner: String, after: Long, limit: Int): List<ChatMessageRow>

    // ── blob uploads ─────────────────────────────────────────────────────────────
    // Incoming blob rows are never uploaded.
    @Query(
        "SELECT * FROM chat_blobs " +
            "WHERE localAccountOwnerId=:owner AND state = 'queued' AND incoming = 0 " +
            "AND (:account IS NULL OR sourceAccountId = :account) LIMIT :limit",
    )
    /**
     * A null account matches every source account.
     */
    suspend fun blobsToUpload(owner: String, limit: Int, account: String? = null): List<ChatBlobRow>

    /**
     * Moves a queued blob out of the blobsToUpload queue.
     */
    @Query("UPDATE chat_blobs SET state = 'uploaded' WHERE localAccountOwnerId=:owner AND chatId = :id")
    suspend fun setBlobUploaded(owner: String, id: String)

    /**
     * Pinned blobs are skipped by unreferencedBlobs.
     */
    @Query("UPDATE chat_blobs SET pinned = :pinned WHERE localAccountOwnerId=:owner AND chatId = :id")
    suspend fun setBlobPinned(owner: String, id: String, pinned: Boolean)

    /**
     * Updates lastUsedMs for the blob under any owner; a fresh time keeps it out of
     * unreferencedBlobs for a while.
     */
    @Query("UPDATE chat_blobs SET lastUsedMs = :now WHERE chatId = :id")
    suspend fun touchBlob(id: String, now: Long)

    // ── voice chunks ─────────────────────────────────────────────────────────────
    @Query(
        "SELECT c.* FROM chat_voice_chunks c INNER JOIN chat_messages m ON c.messageId = m.id " +
            "WHERE m.localAccountOwnerId=:owner AND c.uploadState = 'pending' " +
            "AND (:account IS NULL OR m.sourceAccountId = :account) " +
            "ORDER BY c.messageId, c.idx LIMIT :limit",
    )
    /**
     * Pending chunks of the owner's messages, grouped by message and in index order; the limit
     * counts chunks.
     */
    suspend fun chunksToUpload(owner: String, limit: Int, account: String? = null): List<ChatVoiceChunkRow>

    /**
     * REPLACE overwrites a chunk with the same key, upload state included.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChunk(row: ChatVoiceChunkRow): Long

    // ── download queue ───────────────────────────────────────────────────────────
    @Query(
        "SELECT * FROM chat_messages WHERE localAccountOwnerId=:owner AND blobId IS NOT NULL " +
            "AND blobId NOT IN (SELECT chatId FROM chat_blobs) " +
            "ORDER BY sentAtMs LIMIT :limit",
    )
    /**
     * Messages whose blob has no chat_blobs row yet, oldest sent first; a blob row stored under
     * any owner counts as present.
     */
    suspend fun blobsToFetch(owner: String, limit: Int): List<ChatMessageRow>

    // skipCsv is a comma-separated list of blob ids to leave out.
    @Query(
        "SELECT * FROM chat_messages WHERE localAccountOwnerId=:owner AND blobId IS NOT NULL " +
            "AND blobId NOT IN (SELECT chatId FROM chat_blobs) " +
            "AND (',' || :skipCsv || ',') NOT LIKE ('%,' || blobId || ',%') " +
            "ORDER BY sentAtMs LIMIT :limit",
    )
    /**
     * Both sides are wrapped in commas so whole ids match: skipCsv "a,b" becomes ",a,b," and
     * blobId b is left out because ",a,b," is LIKE "%,b,%", while blobId "ab" is not.
     */
    suspend fun blobsToFetchExcluding(owner: String, skipCsv: String, limit: Int): List<ChatMessageRow>

    // ── reservations ─────────────────────────────────────────────────────────────

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putReservation(row: ChatReservationRow)

    /**
     * Null when the owner has no reservation with this token.
     */
    @Query("SELECT * FROM chat_reservations WHERE localAccountOwnerId=:owner AND token = :token")
    suspend fun reservation(owner: String, token: String): ChatReservationRow?

    @Query(
        "UPDATE chat_reservations SET bytes = bytes - :bytes WHERE localAccountOwnerId=:owner " +
            "AND token = :token AND bytes >= :bytes",
    )
    /**
     * Subtracts only when enough bytes remain: with 100 reserved, consuming 40 leaves 60, while
     * consuming 80 then returns 0 and leaves 60 untouched, so the value never goes negative.
     */
    suspend fun consumeReservation(owner: String, token: String, bytes: Long): Int

    /**
     * Returns 1 when a reservation was removed and 0 otherwise.
     */
    @Query("DELETE FROM chat_reservations WHERE localAccountOwnerId=:owner AND token = :token")
    suspend fun deleteReservation(owner: String, token: String): Int

    /**
     * Total reserved bytes across all owners; null when there are no reservations.
     */
    @Query("SELECT SUM(bytes) FROM chat_reservations")
    suspend fun reservedBytes(): Long?

    @Query("DELETE FROM chat_reservations WHERE expiresAtMs <= :before")
    suspend fun deleteReservationsBefore(before: Long): Int

    // ── file deletion queue ──────────────────────────────────────────────────────
    /** Queues a cleanup job; an already queued job is left as it is. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun queueFileDeletion(row: ChatFileDeletionRow): Long

    /**
     * All queued deletion jobs of the owner.
     */
    @Query("SELECT * FROM chat_deletions WHERE localAccountOwnerId=:owner")
    suspend fun fileDeletions(owner: String): List<ChatFileDeletionRow>

    /**
     * Null when no job with this id is queued for the owner.
     */
    @Query("SELECT * FROM chat_deletions WHERE localAccountOwnerId=:owner AND jobId = :jobId")
    suspend fun fileDeletion(owner: String, jobId: String): ChatFileDeletionRow?

    @Query("SELECT * FROM chat_deletions WHERE localAccountOwnerId=:owner AND blobId = :blobId AND storagePath = :path")
    suspend fun fileDeletion(owner: String, blobId: String, path: String): ChatFileDeletionRow?

    @Query("DELETE FROM chat_deletions WHERE localAccountOwnerId=:owner AND jobId = :jobId")
    suspend fun deleteFileDeletion(owner: String, jobId: String): Int

    /**
     * Removes the jobs for one blob and path and returns how many were removed.
     */
    @Query("DELETE FROM chat_deletions WHERE localAccountOwnerId=:owner AND blobId = :blobId AND storagePath = :path")
    suspend fun deleteFileDeletionsForBlob(owner: String, blobId: String, path: String): Int
}
