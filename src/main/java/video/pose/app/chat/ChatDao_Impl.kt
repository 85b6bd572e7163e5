/*
 * Runs ChatDao's queries as hand-written SQL over Room's connection API. Each method builds its
 * SQL, often from the companion's shared fragments, and goes through __get, __load or __write into
 * __query, which prepares the statement, binds arguments positionally with __bind, hands it to a
 * reader and closes it. Readers such as __messages resolve columns by name through __rows and
 * build row objects, and writes return the changed-row count. Inserts go through per-entity insert
 * adapters, and the Flow methods re-run their query whenever a listed table changes.
 */
package video.pose.app.chat

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * ChatDao over the chat_*_v1 tables that the migrations create. Where ChatDao's SQL names a
 * column those tables lack, the v1 counterpart stands in: a message's delivery state is `state`
 * ('uploaded' or 'refused' once the server answered) with serverSeq, seen is seenAtMs, hidden is
 * `hidden`, a voice is kind 'voice', a meta row is one of ChatMeta's kinds, a withdrawal is a
 * 'withdraw' row naming its withdrawTarget, the voice end state is endUploaded / endIncomplete /
 * voiceUnrecoverable ('refused'), and a message's source account is its chat_account_messages_v1
 * association.
 */
@Suppress("LocalVariableName")
internal class ChatDao_Impl(private val __db: RoomDatabase) : ChatDao {
  /**
   * One insert adapter per row type; every insert and put method writes through one of these
   * inside a write transaction, so how a write treats an existing row is set by the adapter rather
   * than by SQL here.
   */
  private val __insertAdapterOfChatMessageRow: EntityInsertAdapter<ChatMessageRow> = ChatMessageInsertAdapter()

  private val __insertAdapterOfChatTombstoneRow: EntityInsertAdapter<ChatTombstoneRow> = ChatTombstoneInsertAdapter()

  private val __insertAdapterOfChatMemberRow: EntityInsertAdapter<ChatMemberRow> = ChatMemberInsertAdapter()

  private val __insertAdapterOfChatSyncRow: EntityInsertAdapter<ChatSyncRow> = ChatSyncInsertAdapter()

  private val __insertAdapterOfChatPendingSendRow: EntityInsertAdapter<ChatPendingSendRow> = ChatPendingSendInsertAdapter()

  private val __insertAdapterOfChatAckRow: EntityInsertAdapter<ChatAckRow> = ChatAckInsertAdapter()

  private val __insertAdapterOfChatGroupFenceRow: EntityInsertAdapter<ChatGroupFenceRow> = ChatGroupFenceInsertAdapter()

  private val __insertAdapterOfChatBlobRow: EntityInsertAdapter<ChatBlobRow> = ChatBlobInsertAdapter()

  private val __insertAdapterOfChatVoiceChunkRow: EntityInsertAdapter<ChatVoiceChunkRow> = ChatVoiceChunkInsertAdapter()

  private val __insertAdapterOfChatReservationRow: EntityInsertAdapter<ChatReservationRow> = ChatReservationInsertAdapter()

  private val __insertAdapterOfChatFileDeletionRow: EntityInsertAdapter<ChatFileDeletionRow> = ChatFileDeletionInsertAdapter()

  // ── comparison (blocking) ──

  override fun comparisonMessage(owner: String, id: String): ChatMessageRow? =
      __get("SELECT * FROM chat_messages_v1 WHERE owner=? AND id=?", owner, id) { __messages(it).firstOrNull() }

  /**
   * Blocking like the rest of the comparison group: __get runs read-only on the calling thread.
   * The count spans every generation of the group.
   */
  override fun comparisonCount(owner: String, groupId: String): Int =
      __get("SELECT COUNT(*) FROM chat_messages_v1 WHERE owner=? AND groupId=?", owner, groupId, read = ::__int)

  override fun comparisonMembership(owner: String, groupId: String): ChatGroupFenceRow? =
      __get("SELECT * FROM chat_group_fences_v1 WHERE owner=? AND groupId=?", owner, groupId) { __fences(it).firstOrNull() }

  override fun comparisonAuthor(owner: String, device: String): ChatMemberRow? =
      __get("SELECT * FROM chat_members_v1 WHERE owner=? AND device=?", owner, device) { __members(it).firstOrNull() }

  /**
   * Sender, epoch and author sequence together name one slot; if several rows share it, only the
   * first returned is used.
   */
  override fun comparisonAuthorSlot(owner: String, sender: String, epoch: String, seq: Long): ChatMessageRow? =
      __get("SELECT * FROM chat_messages_v1 WHERE owner=? AND sender=? AND epoch=? AND authorSeq=?", owner, sender, epoch, seq) {
        __messages(it).firstOrNull()
      }

  override fun comparisonSetAccepted(owner: String, id: String, state: String, seq: Long?) {
    // Same SQL and bind order as setServerAccepted (state, seq, owner, id), but blocking; a null
    // seq writes NULL into serverSeq.
    performBlocking(__db, false, true) { _connection -> __exec(_connection, SET_ACCEPTED, arrayOf<Any?>(state, seq, owner, id)) }
  }

  /**
   * DISTINCT collapses repeated associations, so each account appears once; an empty list means
   * the message has no account link.
   */
  override fun comparisonSourceAccounts(owner: String, id: String): List<String> =
      __get("SELECT DISTINCT accountId FROM chat_account_messages_v1 WHERE owner=? AND messageId=?", owner, id, read = ::__texts)

  /**
   * Only a withdraw row from the same sender counts here; withdrawByAccountFor covers withdrawals
   * by account-role devices.
   */
  override fun comparisonWithdrawn(owner: String, groupId: String, sender: String, id: String): Boolean =
      __get(WITHDRAWN, owner, groupId, sender, id, read = ::__flag)

  override fun comparisonTombstone(owner: String, groupId: String, id: String): ChatTombstoneRow? =
      __get(TOMBSTONE, owner, groupId, id) { __tombstones(it).firstOrNull() }

  /**
   * Returns the adapter's row id for the new message, in a blocking write transaction.
   */
  override fun insertComparison(row: ChatMessageRow): Long = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfChatMessageRow.insertAndReturnId(_connection, row)
  }

  override fun comparisonSelection(owner: String): ChatSyncRow? =
      __get("SELECT * FROM chat_sync_v1 WHERE owner=?", owner) { __syncs(it).firstOrNull() }

  /**
   * Writes the owner's sync row through the same adapter as putSync, but blocking.
   */
  override fun comparisonPutSelection(row: ChatSyncRow) {
    performBlocking(__db, false, true) { _connection -> __insertAdapterOfChatSyncRow.insert(_connection, row) }
  }

  /**
   * Suspending form of insertComparison.
   */
  override suspend fun insertMessage(row: ChatMessageRow): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChatMessageRow.insertAndReturnId(_connection, row)
  }

  override suspend fun insertTombstone(row: ChatTombstoneRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChatTombstoneRow.insert(_connection, row)
  }

  override suspend fun putMember(row: ChatMemberRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChatMemberRow.insert(_connection, row)
  }

  /**
   * Removes every member row of the owner; the changed count from __write is dropped.
   */
  override suspend fun deleteMembers(owner: String) {
    __write("DELETE FROM chat_members_v1 WHERE owner=?", owner)
  }

  override suspend fun putSync(row: ChatSyncRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChatSyncRow.insert(_connection, row)
  }

  /**
   * Only moves the seen cursor; an owner without a sync row changes nothing and raises no error.
   */
  override suspend fun setLastSeenArrivalSeq(owner: String, cursor: Long) {
    __write("UPDATE chat_sync_v1 SET lastSeenArrivalSeq=? WHERE owner=?", cursor, owner)
  }

  override suspend fun putPendingSend(row: ChatPendingSendRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChatPendingSendRow.insert(_connection, row)
  }

  /**
   * Stamps only sends not yet withdrawn, so the first withdrawal time is kept and a repeated call
   * returns 0.
   */
  override suspend fun withdrawPendingSends(owner: String, groupId: String, at: Long): Int = __write(
      "UPDATE chat_pending_sends_v1 SET withdrawnAtMs=? WHERE owner=? AND groupId=? AND withdrawnAtMs IS NULL", at, owner, groupId)

  override suspend fun pendingSends(owner: String): List<ChatPendingSendRow> =
      __load("SELECT * FROM chat_pending_sends_v1 WHERE owner=?", owner, read = ::__pendings)

  override suspend fun pendingSend(owner: String, id: String): ChatPendingSendRow? =
      __load("SELECT * FROM chat_pending_sends_v1 WHERE owner=? AND id=?", owner, id) { __pendings(it).firstOrNull() }

  override suspend fun deletePendingSend(owner: String, id: String) {
    __write("DELETE FROM chat_pending_sends_v1 WHERE owner=? AND id=?", owner, id)
  }

  /**
   * Runs as a read-only transaction rather than through __load. The account is bound twice for the
   * ACCOUNT fragment, which needs the alias m; id breaks ties between voices sent in the same
   * millisecond, so the order stays stable across calls.
   */
  override suspend fun failedOwnVoices(owner: String, limit: Int, account: String?): List<ChatMessageRow> =
      performSuspending(__db, true, true) { _connection ->
        __query(_connection, "SELECT * FROM chat_messages_v1 m WHERE owner=? AND state='failedLocal' AND serverSeq IS NULL " +
            "AND kind='voice' AND endJson IS NULL AND voiceUnrecoverable=0 AND $ACCOUNT ORDER BY sentAtMs ASC, id ASC LIMIT ?",
            arrayOf<Any?>(owner, account, account, limit), ::__messages)
      }

  // ── pull cursors ──

  override suspend fun sync(owner: String): ChatSyncRow? =
      __load("SELECT * FROM chat_sync_v1 WHERE owner=?", owner) { __syncs(it).firstOrNull() }

  /**
   * Re-emits when either table changes. The LEFT JOIN keeps a selected group that has no fence row
   * and reads its archived flag as 0, so false; with no sync row the flow emits null. Only the
   * first row is read.
   */
  override fun selectedChannelFlow(owner: String): Flow<SelectedChannel?> =
      createFlow(__db, false, arrayOf("chat_sync_v1", "chat_group_fences_v1")) { _connection ->
        __query(_connection, "SELECT s.groupId, COALESCE(f.archived, 0) FROM chat_sync_v1 s LEFT JOIN chat_group_fences_v1 f " +
            "ON f.owner=s.owner AND f.groupId=s.groupId WHERE s.owner=?", arrayOf(owner)) {
          if (it.step()) SelectedChannel(__text(it, 0), it.getLong(1) != 0L) else null
        }
      }

  /**
   * Observes only chat_sync_v1, so fence changes do not cause a new emission here.
   */
  override fun selectedGroupFlow(owner: String): Flow<String?> = createFlow(__db, false, arrayOf("chat_sync_v1")) { _connection ->
    __query(_connection, "SELECT groupId FROM chat_sync_v1 WHERE owner=?", arrayOf(owner)) { if (it.step()) __text(it, 0) else null }
  }

  /**
   * Together with the two methods below, opens a gap at arrival slot from: every arrival at or
   * above it moves up by one. Example: from 5 turns 5 and 6 into 6 and 7 and leaves 4.
   */
  override suspend fun shiftActionArrivals(owner: String, from: Long) {
    __write("UPDATE chat_account_actions_v1 SET throughArrival=throughArrival+1 WHERE owner=? AND throughArrival>=?", owner, from)
  }

  override suspend fun shiftAccountArrivals(owner: String, from: Long) {
    __write("UPDATE chat_account_messages_v1 SET arrivalSeq=arrivalSeq+1 WHERE owner=? AND arrivalSeq>=?", owner, from)
  }

  /**
   * SQLite evaluates a comparison to 1 or 0, so each counter gains one only when it is at or above
   * from. Example: from 5 with nextArrivalSeq 7 and lastSeenArrivalSeq 3 gives 8 and 3.
   */
  override suspend fun shiftSyncArrivals(owner: String, from: Long) {
    __write("UPDATE chat_sync_v1 SET nextArrivalSeq=nextArrivalSeq+(nextArrivalSeq>=?), " +
        "lastSeenArrivalSeq=lastSeenArrivalSeq+(lastSeenArrivalSeq>=?) WHERE owner=?", from, from, owner)
  }

  // ── messages ──

  override suspend fun maxArrivalSeq(owner: String): Long? =
      __load("SELECT MAX(arrivalSeq) FROM chat_messages_v1 WHERE owner=?", owner, read = ::__long)

  /**
   * MIN over no rows is NULL, so an owner without messages yields null, as maxArrivalSeq does.
   */
  override suspend fun minArrivalSeq(owner: String): Long? =
      __load("SELECT MIN(arrivalSeq) FROM chat_messages_v1 WHERE owner=?", owner, read = ::__long)

  /**
   * Counts others' messages in the current generation that are neither seen nor hidden; the
   * owner's own messages never count as unread.
   */
  override suspend fun unreadCount(owner: String, groupId: String, generation: Long, self: String): Int = __load(
      "SELECT COUNT(*) FROM chat_messages_v1 WHERE owner=? AND groupId=? AND generation=? AND sender!=? " +
          "AND seenAtMs IS NULL AND hidden=0", owner, groupId, generation, self, read = ::__int)

  /**
   * Moves the rows in [from, lift) up by lift; settleArrivals later brings them back down.
   * Example: from 3 and lift 1000 turn arrival 3 into 1003 and 999 into 1999, while 2 and 1000
   * stay put.
   */
  override suspend fun liftArrivals(owner: String, from: Long, lift: Long) {
    __write("UPDATE chat_messages_v1 SET arrivalSeq=arrivalSeq+? WHERE owner=? AND arrivalSeq>=? AND arrivalSeq<?", lift, owner, from, lift)
  }

  /**
   * since is inclusive, and unlike unreadCount this excludes neither own messages nor hidden ones.
   */
  override suspend fun firstArrivalSince(owner: String, groupId: String, generation: Long, since: Long): Long? = __load(
      "SELECT MIN(arrivalSeq) FROM chat_messages_v1 WHERE owner=? AND groupId=? AND generation=? AND seenAtMs IS NULL " +
          "AND arrivalSeq>=?", owner, groupId, generation, since, read = ::__long)

  /**
   * Searches the range (after, before]: after 4 and before 9 consider 5 through 9.
   */
  override suspend fun firstUnseenArrival(owner: String, groupId: String, generation: Long, after: Long, before: Long): Long? = __load(
      "SELECT MIN(arrivalSeq) FROM chat_messages_v1 WHERE owner=? AND groupId=? AND generation=? AND seenAtMs IS NULL " +
          "AND arrivalSeq>? AND arrivalSeq<=?", owner, groupId, generation, after, before, read = ::__long)

  /**
   * Oldest first and capped at limit, so a large backlog can be taken in pages.
   */
  override suspend fun unseenIds(owner: String, groupId: String, generation: Long, self: String, through: Long, limit: Int): List<String> =
      __load("SELECT id FROM chat_messages_v1 WHERE owner=? AND groupId=? AND generation=? AND sender!=? AND seenAtMs IS NULL " +
          "AND arrivalSeq<=? ORDER BY arrivalSeq ASC LIMIT ?", owner, groupId, generation, self, through, limit, read = ::__texts)

  /**
   * Only the first call sets the time: it returns 1 then and 0 on repeats, so the earliest time is
   * kept. markHeard follows the same rule for heardAtMs.
   */
  override suspend fun markSeen(owner: String, id: String, at: Long): Int =
      __write("UPDATE chat_messages_v1 SET seenAtMs=? WHERE owner=? AND id=? AND seenAtMs IS NULL", at, owner, id)

  override suspend fun markHeard(owner: String, id: String, at: Long): Int =
      __write("UPDATE chat_messages_v1 SET heardAtMs=? WHERE owner=? AND id=? AND heardAtMs IS NULL", at, owner, id)

  // ── trimming ──

  override suspend fun trimCandidates(owner: String, after: Long, recentSince: Long, ownVoiceSince: Long, limit: Int): List<ChatMessageRow> =
      __load("SELECT * FROM chat_messages_v1 WHERE owner=? AND pinned=0 AND kind NOT IN $META AND arrivalSeq>? AND sentAtMs<=? " +
          "AND (kind!='voice' OR sentAtMs<=?) ORDER BY arrivalSeq LIMIT ?", owner, after, recentSince, ownVoiceSince, limit,
          read = ::__messages)

  override suspend fun message(owner: String, id: String): ChatMessageRow? =
      __load("SELECT * FROM chat_messages_v1 WHERE owner=? AND id=?", owner, id) { __messages(it).firstOrNull() }

  /**
   * Every group and generation of the owner, in arrival order.
   */
  override suspend fun allMessages(owner: String): List<ChatMessageRow> =
      __load("SELECT * FROM chat_messages_v1 WHERE owner=? ORDER BY arrivalSeq", owner, read = ::__messages)

  /**
   * With LIMIT 1 and no ORDER BY, one unspecified row is returned when several share the author
   * slot.
   */
  override suspend fun messageByAuthor(owner: String, sender: String, epoch: String, authorSeq: Long): ChatMessageRow? =
      __load("SELECT * FROM chat_messages_v1 WHERE owner=? AND sender=? AND epoch=? AND authorSeq=? LIMIT 1",
          owner, sender, epoch, authorSeq) { __messages(it).firstOrNull() }

  override suspend fun deleteMessage(owner: String, id: String) {
    __write("DELETE FROM chat_messages_v1 WHERE owner=? AND id=?", owner, id)
  }

  /**
   * Shares the TOMBSTONE query with comparisonTombstone.
   */
  override suspend fun tombstone(owner: String, groupId: String, id: String): ChatTombstoneRow? =
      __load(TOMBSTONE, owner, groupId, id) { __tombstones(it).firstOrNull() }

  /**
   * True when any device whose member row has role 'account' sent a withdraw for id in this group,
   * whoever sent the original; the join matches the withdraw's sender to a member device of the
   * same owner.
   */
  override suspend fun withdrawByAccountFor(owner: String, groupId: String, id: String): Boolean = __load(
      "SELECT EXISTS(SELECT 1 FROM chat_messages_v1 w INNER JOIN chat_members_v1 a ON a.owner=w.owner AND a.device=w.sender " +
          "WHERE w.owner=? AND w.groupId=? AND w.kind='withdraw' AND w.withdrawTarget=? AND a.role='account')",
      owner, groupId, id, read = ::__flag)

  /**
   * Suspending form of comparisonWithdrawn, with the same same-sender rule.
   */
  override suspend fun withdrawFor(owner: String, groupId: String, sender: String, id: String): Boolean =
      __load(WITHDRAWN, owner, groupId, sender, id, read = ::__flag)

  /**
   * Selects rows still awaiting the server, failedLocal or uploaded without a serverSeq, of any
   * kind and any sender, oldest sent first.
   */
  override suspend fun openOwnVoices(owner: String): List<ChatMessageRow> = __load(
      "SELECT * FROM chat_messages_v1 WHERE owner=? AND (state='failedLocal' OR (state='uploaded' AND serverSeq IS NULL)) " +
          "ORDER BY sentAtMs", owner, read = ::__messages)

  override suspend fun chunk(id: String, idx: Int): ChatVoiceChunkRow? =
      __load("SELECT * FROM chat_voice_chunks_v1 WHERE messageId=? AND idx=?", id, idx) { __chunks(it).firstOrNull() }

  /**
   * Chunks in index order.
   */
  override suspend fun chunks(id: String): List<ChatVoiceChunkRow> =
      __load("SELECT * FROM chat_voice_chunks_v1 WHERE messageId=? ORDER BY idx", id, read = ::__chunks)

  /**
   * Only uploaded indices; there is no ORDER BY, so the list order is not specified.
   */
  override suspend fun chunkIndices(id: String): List<Int> =
      __load("SELECT idx FROM chat_voice_chunks_v1 WHERE messageId=? AND uploaded=1", id) { __longs(it).map(Long::toInt) }

  /**
   * Sums auCount over all chunks, uploaded or not; COALESCE turns a message without chunks into 0
   * instead of NULL.
   */
  override suspend fun chunkAus(id: String): Int =
      __load("SELECT COALESCE(SUM(auCount), 0) FROM chat_voice_chunks_v1 WHERE messageId=?", id, read = ::__int)

  override suspend fun setChunkUploaded(id: String, idx: Int) {
    __write("UPDATE chat_voice_chunks_v1 SET uploaded=1 WHERE messageId=? AND idx=?", id, idx)
  }

  /**
   * Reverses setChunkUploaded, so the chunk matches chunksToUpload and liveVoicesWithFreshChunks
   * again.
   */
  override suspend fun setChunkPending(messageId: String, idx: Int) {
    __write("UPDATE chat_voice_chunks_v1 SET uploaded=0 WHERE messageId=? AND idx=?", messageId, idx)
  }

  /**
   * Drops every chunk of the message, whatever its upload state.
   */
  override suspend fun deleteChunks(id: String) {
    __write("DELETE FROM chat_voice_chunks_v1 WHERE messageId=?", id)
  }

  /**
   * Counts chunk bytes across every owner; length() of a BLOB is its byte count, and an empty
   * table gives null.
   */
  override suspend fun voiceBytes(): Long? = __load("SELECT SUM(length(bytes)) FROM chat_voice_chunks_v1", read = ::__long)

  /**
   * Unlike voiceBytes, never null: a message without chunks gives 0.
   */
  override suspend fun voiceBytesFor(id: String): Long =
      __load("SELECT COALESCE(SUM(length(bytes)), 0) FROM chat_voice_chunks_v1 WHERE messageId=?", id) { __long(it) ?: 0L }

  /**
   * Rows without a serverSeq are skipped; null when no current-generation row of the group has
   * one.
   */
  override suspend fun minServerSeq(owner: String, groupId: String, generation: Long): Long? = __load(
      "SELECT MIN(serverSeq) FROM chat_messages_v1 WHERE owner=? AND groupId=? AND generation=? AND serverSeq IS NOT NULL",
      owner, groupId, generation, read = ::__long)

  /**
   * The nearest row strictly before arrivalSeq in this generation. Example: with arrivals 4, 7 and
   * 9, asking for 9 gives the row at 7 and asking for 4 gives null.
   */
  override suspend fun messageAtArrival(owner: String, groupId: String, generation: Long, arrivalSeq: Long): ChatMessageRow? =
      __load("$IN_GROUP AND arrivalSeq<? ORDER BY arrivalSeq DESC LIMIT 1", owner, groupId, generation, arrivalSeq) {
        __messages(it).firstOrNull()
      }

  /**
   * The next accepted row after seq; a NULL serverSeq never satisfies a comparison, so pending
   * rows are skipped.
   */
  override suspend fun serverSeqAfter(owner: String, groupId: String, generation: Long, seq: Long): ChatMessageRow? =
      __load("$IN_GROUP AND serverSeq>? ORDER BY serverSeq ASC LIMIT 1", owner, groupId, generation, seq) { __messages(it).firstOrNull() }

  /**
   * Mirror of serverSeqAfter: the nearest accepted row before seq.
   */
  override suspend fun serverSeqBefore(owner: String, groupId: String, generation: Long, seq: Long): ChatMessageRow? =
      __load("$IN_GROUP AND serverSeq<? ORDER BY serverSeq DESC LIMIT 1", owner, groupId, generation, seq) { __messages(it).firstOrNull() }

  override suspend fun messages(owner: String, groupId: String, generation: Long): List<ChatMessageRow> =
      __load("$IN_GROUP ORDER BY arrivalSeq", owner, groupId, generation, read = ::__messages)

  override suspend fun messagesAfter(owner: String, groupId: String, generation: Long, after: Long): List<ChatMessageRow> =
      __load("$IN_GROUP AND arrivalSeq>? ORDER BY arrivalSeq", owner, groupId, generation, after, read = ::__messages)

  /**
   * Rows of the group from any other generation, in arrival order.
   */
  override suspend fun messagesNotOfGeneration(owner: String, groupId: String, generation: Long): List<ChatMessageRow> = __load(
      "SELECT * FROM chat_messages_v1 WHERE owner=? AND groupId=? AND generation!=? ORDER BY arrivalSeq",
      owner, groupId, generation, read = ::__messages)

  /**
   * Keyset paging: passing the last arrivalSeq of one page as after yields the next page.
   */
  override suspend fun messagesPage(owner: String, groupId: String, generation: Long, after: Long, limit: Int): List<ChatMessageRow> =
      __load("$IN_GROUP AND arrivalSeq>? ORDER BY arrivalSeq LIMIT ?", owner, groupId, generation, after, limit, read = ::__messages)

  /**
   * Only the META kinds, in arrival order.
   */
  override suspend fun metaRows(owner: String, groupId: String, generation: Long): List<ChatMessageRow> =
      __load("$IN_GROUP AND kind IN $META ORDER BY arrivalSeq", owner, groupId, generation, read = ::__messages)

  /**
   * Inverse step of liftArrivals: every row at or above lift drops by lift - 1. Example: lift 1000
   * turns 1003 into 4, so a row lifted from 3 lands at 4 and slot 3 is left free. Rows that were
   * already at or above lift before lifting are lowered too.
   */
  override suspend fun settleArrivals(owner: String, lift: Long) {
    __write("UPDATE chat_messages_v1 SET arrivalSeq=arrivalSeq-?+1 WHERE owner=? AND arrivalSeq>=?", lift, owner, lift)
  }

  /**
   * Marks the group's accepted rows older than seq as unseen again and returns how many changed;
   * rows without a serverSeq or already unseen are left alone.
   */
  override suspend fun reopenOlder(owner: String, groupId: String, generation: Long, seq: Long): Int = __write(
      "UPDATE chat_messages_v1 SET seenAtMs=NULL WHERE owner=? AND groupId=? AND generation=? AND serverSeq<? AND seenAtMs IS NOT NULL",
      owner, groupId, generation, seq)

  /**
   * The Boolean is bound as 1 or 0 by __bind.
   */
  override suspend fun setPinned(owner: String, id: String, pinned: Boolean) {
    __write("UPDATE chat_messages_v1 SET pinned=? WHERE owner=? AND id=?", pinned, owner, id)
  }

  /**
   * Hiding also overwrites seenAtMs with at, even for a row seen earlier, so the row drops out of
   * unread counts through both filters.
   */
  override suspend fun hide(owner: String, id: String, at: Long): Int =
      __write("UPDATE chat_messages_v1 SET hidden=1, seenAtMs=? WHERE owner=? AND id=?", at, owner, id)

  /**
   * One placeholder per id follows the four fixed ones, and the ids are spread in that same order.
   * The hidden=0 guard makes the result count only newly hidden rows.
   */
  override suspend fun hideIn(owner: String, groupId: String, generation: Long, ids: List<String>, at: Long): Int = __write(
      "UPDATE chat_messages_v1 SET hidden=1, seenAtMs=? WHERE owner=? AND groupId=? AND generation=? AND id IN (${__marks(ids.size)}) " +
          "AND hidden=0", at, owner, groupId, generation, *ids.toTypedArray())

  /**
   * Returns the subset of ids present in this group and generation, in no specified order.
   */
  override suspend fun idsIn(owner: String, groupId: String, generation: Long, ids: List<String>): List<String> = __load(
      "SELECT id FROM chat_messages_v1 WHERE owner=? AND groupId=? AND generation=? AND id IN (${__marks(ids.size)})",
      owner, groupId, generation, *ids.toTypedArray(), read = ::__texts)

  /**
   * Suspending form of comparisonSetAccepted; a null seq clears serverSeq.
   */
  override suspend fun setServerAccepted(owner: String, id: String, state: String, seq: Long?) {
    __write(SET_ACCEPTED, state, seq, owner, id)
  }

  override suspend fun setState(owner: String, id: String, state: String) {
    __write("UPDATE chat_messages_v1 SET state=? WHERE owner=? AND id=?", state, owner, id)
  }

  override suspend fun setComplete(owner: String, id: String, complete: Boolean) {
    __write("UPDATE chat_messages_v1 SET complete=? WHERE owner=? AND id=?", complete, owner, id)
  }

  /**
   * Only lowers the deadline, and NULL or 0 counts as unset and is replaced. Example: stored 5000
   * with at 3000 becomes 3000 and returns 1; at 7000 changes nothing and returns 0.
   */
  override suspend fun tightenLiveUntil(owner: String, id: String, at: Long): Int = __write(
      "UPDATE chat_messages_v1 SET liveUntilMs=? WHERE owner=? AND id=? AND (liveUntilMs IS NULL OR liveUntilMs=0 OR liveUntilMs>?)",
      at, owner, id, at)

  /**
   * A null clipId clears the pending send's clip reference.
   */
  override suspend fun setPendingClip(owner: String, id: String, clipId: String?) {
    __write("UPDATE chat_pending_sends_v1 SET clipBlobId=? WHERE owner=? AND id=?", clipId, owner, id)
  }

  /**
   * Counts every generation of the group, unlike the generation-scoped queries.
   */
  override suspend fun messageCount(owner: String, groupId: String): Int =
      __load("SELECT COUNT(*) FROM chat_messages_v1 WHERE owner=? AND groupId=?", owner, groupId, read = ::__int)

  /**
   * Keeps non-meta rows plus reschedule rows across all groups, minus hidden ones.
   */
  override suspend fun scheduleRows(owner: String): List<ChatMessageRow> = __load(
      "SELECT * FROM chat_messages_v1 WHERE owner=? AND (kind='reschedule' OR kind NOT IN $META) AND hidden=0", owner,
      read = ::__messages)

  /**
   * Counts visible rows in the selected group that the server has not answered, from any sender
   * and generation.
   */
  override suspend fun retainedOwnPendingCount(owner: String, selected: String): Int = __load(
      "SELECT COUNT(*) FROM chat_messages_v1 WHERE owner=? AND groupId=? AND $PENDING AND hidden=0", owner, selected, read = ::__int)

  // ── voice ends ──

  override suspend fun setEnd(owner: String, id: String, endJson: String, endSig: String): Int = __write(
      "UPDATE chat_messages_v1 SET endJson=?, endSig=?, $END_PENDING WHERE owner=? AND id=? AND endJson IS NULL",
      endJson, endSig, owner, id)

  /**
   * The three voice-end flags form one state: all zero is pending (END_PENDING), and each setter
   * here raises exactly one flag while clearing the other two.
   */
  override suspend fun setEndIncomplete(owner: String, id: String) {
    __write("UPDATE chat_messages_v1 SET endUploaded=0, endIncomplete=1, voiceUnrecoverable=0 WHERE owner=? AND id=?", owner, id)
  }

  override suspend fun setEndPending(owner: String, id: String) {
    __write("UPDATE chat_messages_v1 SET $END_PENDING WHERE owner=? AND id=?", owner, id)
  }

  override suspend fun setEndRefused(owner: String, id: String) {
    __write("UPDATE chat_messages_v1 SET endUploaded=0, endIncomplete=0, voiceUnrecoverable=1 WHERE owner=? AND id=?", owner, id)
  }

  override suspend fun setEndUploaded(owner: String, id: String) {
    __write("UPDATE chat_messages_v1 SET endUploaded=1, endIncomplete=0, voiceUnrecoverable=0 WHERE owner=? AND id=?", owner, id)
  }

  /**
   * Ends that are set, not uploaded and not terminal, paged by arrival after the given value; a
   * null account takes every message of the owner.
   */
  override suspend fun endsToUploadAfter(owner: String, after: Long, limit: Int, account: String?): List<ChatMessageRow> = __load(
      "SELECT * FROM chat_messages_v1 m WHERE owner=? AND endJson IS NOT NULL AND endUploaded=0 AND endIncomplete=0 " +
          "AND voiceUnrecoverable=0 AND arrivalSeq>? AND $ACCOUNT ORDER BY arrivalSeq LIMIT ?",
      owner, after, account, account, limit, read = ::__messages)

  /**
   * Terminal ends, incomplete or refused, of the account's messages, oldest arrival first.
   */
  override suspend fun ownEndsToRearm(owner: String, limit: Int, account: String?): List<ChatMessageRow> = __load(
      "SELECT * FROM chat_messages_v1 m WHERE owner=? AND endJson IS NOT NULL AND $END_TERMINAL AND $ACCOUNT " +
          "ORDER BY arrivalSeq LIMIT ?", owner, account, account, limit, read = ::__messages)

  /**
   * Puts every terminal end back to pending at once and returns how many rows moved.
   */
  override suspend fun rearmTerminalVoices(owner: String): Int = __write(
      "UPDATE chat_messages_v1 SET $END_PENDING WHERE owner=? AND endJson IS NOT NULL AND $END_TERMINAL", owner)

  /**
   * Voices whose end reached the server but are not yet verified; voiceVerifyFailures is not
   * consulted here.
   */
  override suspend fun ownVoicesToVerify(owner: String, limit: Int): List<ChatMessageRow> = __load(
      "SELECT * FROM chat_messages_v1 WHERE owner=? AND kind='voice' AND endUploaded=1 AND voiceVerified=0 ORDER BY arrivalSeq LIMIT ?",
      owner, limit, read = ::__messages)

  override suspend fun setVoiceVerified(owner: String, id: String) {
    __write("UPDATE chat_messages_v1 SET voiceVerified=1 WHERE owner=? AND id=?", owner, id)
  }

  /**
   * Counts a failed check but stops at limit. Example: limit 3 takes the count through 1, 2 and 3,
   * then leaves it at 3.
   */
  override suspend fun noteVoiceVerifyFailure(owner: String, id: String, limit: Int) {
    __write("UPDATE chat_messages_v1 SET voiceVerifyFailures=voiceVerifyFailures+1 WHERE owner=? AND id=? AND voiceVerifyFailures<?",
        owner, id, limit)
  }

  override suspend fun incompleteVoices(owner: String, after: Long, limit: Int): List<ChatMessageRow> = __load(
      "SELECT * FROM chat_messages_v1 WHERE owner=? AND kind='voice' AND complete=0 AND arrivalSeq>? ORDER BY arrivalSeq LIMIT ?",
      owner, after, limit, read = ::__messages)

  /**
   * Visible voices flagged endIncomplete after the given arrival, oldest first.
   */
  override suspend fun voicesToRepair(owner: String, after: Long, limit: Int): List<ChatMessageRow> = __load(
      "SELECT * FROM chat_messages_v1 WHERE owner=? AND kind='voice' AND endIncomplete=1 AND hidden=0 AND arrivalSeq>? " +
          "ORDER BY arrivalSeq LIMIT ?", owner, after, limit, read = ::__messages)

  // ── live voices ──

  override suspend fun liveMessages(owner: String, now: Long, limit: Int, session: String): List<ChatMessageRow> = __load(
      "SELECT * FROM chat_messages_v1 WHERE owner=? AND liveSession=? AND liveUntilMs>? ORDER BY arrivalSeq LIMIT ?",
      owner, session, now, limit, read = ::__messages)

  /**
   * LIMIT counts chunks, not messages, and chunks come grouped by message then index, so a cut may
   * fall inside one message's chunks.
   */
  override suspend fun liveChunks(owner: String, now: Long, limit: Int, session: String): List<ChatVoiceChunkRow> = __load(
      "SELECT c.* FROM chat_voice_chunks_v1 c INNER JOIN chat_messages_v1 m ON c.messageId=m.id WHERE m.owner=? " +
          "AND m.liveSession=? AND m.liveUntilMs>? ORDER BY c.messageId, c.idx LIMIT ?", owner, session, now, limit, read = ::__chunks)

  /**
   * Unanswered rows of the live session sent at or after since, for the account; liveUntilMs is
   * not checked here.
   */
  override suspend fun liveVoicesToPush(owner: String, since: Long, limit: Int, session: String, account: String?): List<ChatMessageRow> =
      __load("SELECT * FROM chat_messages_v1 m WHERE owner=? AND liveSession=? AND sentAtMs>=? AND $PENDING AND $ACCOUNT " +
          "ORDER BY arrivalSeq LIMIT ?", owner, session, since, account, account, limit, read = ::__messages)

  /**
   * Unexpired rows of the live session with at least one chunk not yet uploaded.
   */
  override suspend fun liveVoicesWithFreshChunks(owner: String, limit: Int, now: Long, session: String, account: String?): List<ChatMessageRow> =
      __load("SELECT * FROM chat_messages_v1 m WHERE owner=? AND liveSession=? AND liveUntilMs>? AND $ACCOUNT AND EXISTS(SELECT 1 " +
          "FROM chat_voice_chunks_v1 c WHERE c.messageId=m.id AND c.uploaded=0) ORDER BY arrivalSeq LIMIT ?",
          owner, session, now, account, account, limit, read = ::__messages)

  // ── members ──

  override suspend fun members(owner: String): List<ChatMemberRow> =
      __load("SELECT * FROM chat_members_v1 WHERE owner=? ORDER BY name", owner, read = ::__members)

  // ── acks ──

  override suspend fun insertAck(row: ChatAckRow): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChatAckRow.insertAndReturnId(_connection, row)
  }

  /**
   * The method takes peer before id, but the SQL binds owner, id, peer to match messageId and then
   * peer.
   */
  override suspend fun hasAck(owner: String, peer: String, id: String): Boolean = __load(
      "SELECT EXISTS(SELECT 1 FROM chat_acks_v1 WHERE owner=? AND messageId=? AND peer=?)", owner, id, peer, read = ::__flag)

  override suspend fun ackPeers(owner: String, id: String): List<String> =
      __load("SELECT peer FROM chat_acks_v1 WHERE owner=? AND messageId=?", owner, id, read = ::__texts)

  override suspend fun deleteAcks(owner: String, id: String) {
    __write("DELETE FROM chat_acks_v1 WHERE owner=? AND messageId=?", owner, id)
  }

  /**
   * Adds count to the row's counter; a missing row changes nothing.
   */
  override suspend fun addLocalAcks(owner: String, id: String, count: Int) {
    __write("UPDATE chat_messages_v1 SET localAcks=localAcks+? WHERE owner=? AND id=?", count, owner, id)
  }

  // ── push ──

  override suspend fun messagesToPush(owner: String, limit: Int, account: String?): List<ChatMessageRow> = __load(
      "SELECT * FROM chat_messages_v1 m WHERE owner=? AND $PENDING AND hidden=0 AND state!='draft' AND $ACCOUNT " +
          "ORDER BY arrivalSeq LIMIT ?", owner, account, account, limit, read = ::__messages)

  /**
   * Unlike messagesToPush, hidden and draft rows are not excluded here.
   */
  override suspend fun withdrawsToPush(owner: String, limit: Int, account: String?): List<ChatMessageRow> = __load(
      "SELECT * FROM chat_messages_v1 m WHERE owner=? AND kind='withdraw' AND $PENDING AND $ACCOUNT ORDER BY arrivalSeq LIMIT ?",
      owner, account, account, limit, read = ::__messages)

  // ── local groups ──

  override suspend fun putGroupFence(row: ChatGroupFenceRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChatGroupFenceRow.insert(_connection, row)
  }

  override suspend fun groupFences(owner: String): List<ChatGroupFenceRow> =
      __load("SELECT * FROM chat_group_fences_v1 WHERE owner=? ORDER BY groupId", owner, read = ::__fences)

  /**
   * Re-emits the owner's fences, ordered by group id, on every change to chat_group_fences_v1.
   */
  override fun groupFencesFlow(owner: String): Flow<List<ChatGroupFenceRow>> =
      createFlow(__db, false, arrayOf("chat_group_fences_v1")) { _connection ->
        __query(_connection, "SELECT * FROM chat_group_fences_v1 WHERE owner=? ORDER BY groupId", arrayOf(owner), ::__fences)
      }

  override suspend fun groupFence(owner: String, groupId: String): ChatGroupFenceRow? =
      __load("SELECT * FROM chat_group_fences_v1 WHERE owner=? AND groupId=?", owner, groupId) { __fences(it).firstOrNull() }

  /**
   * Returns 0 when the owner had no fence for the group.
   */
  override suspend fun deleteGroupFence(owner: String, groupId: String): Int =
      __write("DELETE FROM chat_group_fences_v1 WHERE owner=? AND groupId=?", owner, groupId)

  /**
   * Groups with more than rows messages across all generations, largest first; rows 0 lists every
   * group that has messages.
   */
  override suspend fun groupsOver(owner: String, rows: Int): List<String> = __load(
      "SELECT groupId FROM chat_messages_v1 WHERE owner=? GROUP BY groupId HAVING COUNT(*)>? ORDER BY COUNT(*) DESC",
      owner, rows, read = ::__texts)

  // ── blobs ──

  override suspend fun blobs(owner: String): List<ChatBlobRow> =
      __load("SELECT * FROM chat_blobs_v1 WHERE owner=? ORDER BY lastUsedMs DESC", owner, read = ::__blobs)

  /**
   * A blob qualifies when it is unpinned, last used before before, and no message of the same
   * owner names it; the owner is bound twice. Pending-send references are counted separately by
   * pendingClipRefs.
   */
  override suspend fun unreferencedBlobs(owner: String, before: Long): List<ChatBlobRow> = __load(
      "SELECT * FROM chat_blobs_v1 b WHERE b.owner=? AND b.pinned=0 AND b.lastUsedMs<? AND NOT EXISTS(SELECT 1 " +
          "FROM chat_messages_v1 m WHERE m.owner=? AND m.blobId=b.blobId)", owner, before, owner, read = ::__blobs)

  override suspend fun putBlob(row: ChatBlobRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChatBlobRow.insert(_connection, row)
  }

  /**
   * Looks up by blob id alone; if several owners share the id, the first row returned is used.
   */
  override suspend fun blob(id: String): ChatBlobRow? =
      __load("SELECT * FROM chat_blobs_v1 WHERE blobId=?", id) { __blobs(it).firstOrNull() }

  override suspend fun deleteBlob(owner: String, id: String) {
    __write("DELETE FROM chat_blobs_v1 WHERE owner=? AND blobId=?", owner, id)
  }

  /**
   * Paths across every owner; allDeletionPaths does the same for queued deletions.
   */
  override suspend fun allBlobPaths(): List<String> = __load("SELECT path FROM chat_blobs_v1", read = ::__texts)

  override suspend fun allDeletionPaths(): List<String> = __load("SELECT path FROM chat_file_deletions_v1", read = ::__texts)

  /**
   * SUM over no rows is NULL, so these byte totals are null rather than 0 when nothing is stored.
   */
  override suspend fun blobBytes(): Long? = __load("SELECT SUM(size) FROM chat_blobs_v1", read = ::__long)

  override suspend fun deletionBytes(): Long? = __load("SELECT SUM(size) FROM chat_file_deletions_v1", read = ::__long)

  /**
   * Other messages of the owner naming the blob, exceptId left out, so 0 means only that message
   * uses it.
   */
  override suspend fun blobRefs(owner: String, blobId: String, exceptId: String): Int = __load(
      "SELECT COUNT(*) FROM chat_messages_v1 WHERE owner=? AND blobId=? AND id!=?", owner, blobId, exceptId, read = ::__int)

  /**
   * Counts across every owner, unlike blobRefs.
   */
  override suspend fun blobRefsAny(blobId: String): Int =
      __load("SELECT COUNT(*) FROM chat_messages_v1 WHERE blobId=?", blobId, read = ::__int)

  /**
   * Pending sends of any owner whose clip is this blob.
   */
  override suspend fun pendingClipRefs(blobId: String): Int =
      __load("SELECT COUNT(*) FROM chat_pending_sends_v1 WHERE clipBlobId=?", blobId, read = ::__int)

  override suspend fun messageForBlob(owner: String, blobId: String): ChatMessageRow? =
      __load("SELECT * FROM chat_messages_v1 WHERE owner=? AND blobId=? LIMIT 1", owner, blobId) { __messages(it).firstOrNull() }

  /**
   * Blob-bearing messages after the given arrival, in arrival order.
   */
  override suspend fun blobMessages(owner: String, after: Long, limit: Int): List<ChatMessageRow> = __load(
      "SELECT * FROM chat_messages_v1 WHERE owner=? AND blobId IS NOT NULL AND arrivalSeq>? ORDER BY arrivalSeq LIMIT ?",
      owner, after, limit, read = ::__messages)

  // ── blob uploads ──

  override suspend fun blobsToUpload(owner: String, limit: Int, account: String?): List<ChatBlobRow> = __load(
      "SELECT * FROM chat_blobs_v1 b WHERE b.owner=? AND b.uploaded=0 AND (? IS NULL OR EXISTS(SELECT 1 FROM chat_messages_v1 m " +
          "INNER JOIN chat_account_messages_v1 a ON a.owner=m.owner AND a.messageId=m.id WHERE m.owner=b.owner " +
          "AND m.blobId=b.blobId AND a.accountId=?)) LIMIT ?", owner, account, account, limit, read = ::__blobs)

  override suspend fun setBlobUploaded(owner: String, id: String) {
    __write("UPDATE chat_blobs_v1 SET uploaded=1 WHERE owner=? AND blobId=?", owner, id)
  }

  override suspend fun setBlobPinned(owner: String, id: String, pinned: Boolean) {
    __write("UPDATE chat_blobs_v1 SET pinned=? WHERE owner=? AND blobId=?", pinned, owner, id)
  }

  /**
   * No owner filter: every row with this blob id gets the new time.
   */
  override suspend fun touchBlob(id: String, now: Long) {
    __write("UPDATE chat_blobs_v1 SET lastUsedMs=? WHERE blobId=?", now, id)
  }

  // ── voice chunks ──

  override suspend fun chunksToUpload(owner: String, limit: Int, account: String?): List<ChatVoiceChunkRow> = __load(
      "SELECT c.* FROM chat_voice_chunks_v1 c INNER JOIN chat_messages_v1 m ON c.messageId=m.id WHERE m.owner=? " +
          "AND c.uploaded=0 AND $ACCOUNT ORDER BY c.messageId, c.idx LIMIT ?", owner, account, account, limit, read = ::__chunks)

  /**
   * Chunk rows go through the adapter; __bind accepts only null, String, Long, Int and Boolean, so
   * it cannot bind the chunk bytes.
   */
  override suspend fun insertChunk(row: ChatVoiceChunkRow): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChatVoiceChunkRow.insertAndReturnId(_connection, row)
  }

  // ── download queue ──

  override suspend fun blobsToFetch(owner: String, limit: Int): List<ChatMessageRow> = __load(
      "SELECT * FROM chat_messages_v1 WHERE owner=? AND blobId IS NOT NULL AND blobId NOT IN (SELECT blobId FROM chat_blobs_v1) " +
          "ORDER BY sentAtMs LIMIT ?", owner, limit, read = ::__messages)

  /**
   * skipCsv and each blobId are wrapped in commas, so only whole ids match. Example: skipCsv a,b
   * becomes ,a,b,; blob b matches %,b,% and is skipped, while blob ab does not match and is kept.
   */
  override suspend fun blobsToFetchExcluding(owner: String, skipCsv: String, limit: Int): List<ChatMessageRow> = __load(
      "SELECT * FROM chat_messages_v1 WHERE owner=? AND blobId IS NOT NULL AND blobId NOT IN (SELECT blobId FROM chat_blobs_v1) " +
          "AND (',' || ? || ',') NOT LIKE ('%,' || blobId || ',%') ORDER BY sentAtMs LIMIT ?", owner, skipCsv, limit,
      read = ::__messages)

  // ── reservations ──

  override suspend fun putReservation(row: ChatReservationRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChatReservationRow.insert(_connection, row)
  }

  override suspend fun reservation(owner: String, token: String): ChatReservationRow? =
      __load("SELECT * FROM chat_reservations_v1 WHERE owner=? AND token=?", owner, token) { __reservations(it).firstOrNull() }

  /**
   * Check and decrement in one statement: 1 when enough bytes remained, otherwise 0 with nothing
   * taken. Example: 100 remaining and 60 asked leave 40; a second request for 60 returns 0 and
   * keeps 40.
   */
  override suspend fun consumeReservation(owner: String, token: String, bytes: Long): Int = __write(
      "UPDATE chat_reservations_v1 SET remainingBytes=remainingBytes-? WHERE owner=? AND token=? AND remainingBytes>=?",
      bytes, owner, token, bytes)

  override suspend fun deleteReservation(owner: String, token: String): Int =
      __write("DELETE FROM chat_reservations_v1 WHERE owner=? AND token=?", owner, token)

  /**
   * Across all owners; null when no reservation exists.
   */
  override suspend fun reservedBytes(): Long? = __load("SELECT SUM(remainingBytes) FROM chat_reservations_v1", read = ::__long)

  /**
   * Inclusive, so a reservation created exactly at before is deleted too; every owner is affected.
   */
  override suspend fun deleteReservationsBefore(before: Long): Int =
      __write("DELETE FROM chat_reservations_v1 WHERE createdAtMs<=?", before)

  // ── file deletion queue ──

  override suspend fun queueFileDeletion(row: ChatFileDeletionRow): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChatFileDeletionRow.insertAndReturnId(_connection, row)
  }

  override suspend fun fileDeletions(owner: String): List<ChatFileDeletionRow> =
      __load("SELECT * FROM chat_file_deletions_v1 WHERE owner=?", owner, read = ::__deletions)

  override suspend fun fileDeletion(owner: String, jobId: String): ChatFileDeletionRow? =
      __load("SELECT * FROM chat_file_deletions_v1 WHERE owner=? AND jobId=?", owner, jobId) { __deletions(it).firstOrNull() }

  /**
   * Matches blob and path together, the same pair deleteFileDeletionsForBlob deletes by.
   */
  override suspend fun fileDeletion(owner: String, blobId: String, path: String): ChatFileDeletionRow? = __load(
      "SELECT * FROM chat_file_deletions_v1 WHERE owner=? AND blobId=? AND path=?", owner, blobId, path) { __deletions(it).firstOrNull() }

  override suspend fun deleteFileDeletion(owner: String, jobId: String): Int =
      __write("DELETE FROM chat_file_deletions_v1 WHERE owner=? AND jobId=?", owner, jobId)

  override suspend fun deleteFileDeletionsForBlob(owner: String, blobId: String, path: String): Int =
      __write("DELETE FROM chat_file_deletions_v1 WHERE owner=? AND blobId=? AND path=?", owner, blobId, path)

  // ── statements ──

  private fun <T> __get(sql: String, vararg args: Any?, read: (SQLiteStatement) -> T): T =
      performBlocking(__db, true, false) { _connection -> __query(_connection, sql, args, read) }

  /**
   * Suspending read, read-only and outside a transaction; the counterpart of the blocking __get.
   */
  private suspend fun <T> __load(sql: String, vararg args: Any?, read: (SQLiteStatement) -> T): T =
      performSuspending(__db, true, false) { _connection -> __query(_connection, sql, args, read) }

  /**
   * Each write runs in its own write transaction and returns the rows changed, which tells a
   * guarded update whether it applied.
   */
  private suspend fun __write(sql: String, vararg args: Any?): Int =
      performSuspending(__db, false, true) { _connection -> __exec(_connection, sql, args) }

  /**
   * The statement is closed in finally, so a throwing reader still releases it; a reader must be
   * done with the statement before it returns.
   */
  private fun <T> __query(_connection: androidx.sqlite.SQLiteConnection, sql: String, args: Array<out Any?>, read: (SQLiteStatement) -> T): T {
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      __bind(_stmt, args)
      return read(_stmt)
    } finally {
      _stmt.close()
    }
  }

  private fun __exec(_connection: androidx.sqlite.SQLiteConnection, sql: String, args: Array<out Any?>): Int {
    // One step runs the write, and the change count is read right after on the same connection,
    // before any other statement can replace it.
    __query(_connection, sql, args) { it.step() }
    return getTotalChangedRows(_connection)
  }

  /**
   * Binds from index 1 in argument order, so every vararg list must follow its placeholders
   * exactly. Int and Boolean are widened to Long, true as 1; any other type, such as a ByteArray
   * or Double, throws IllegalStateException.
   */
  private fun __bind(_stmt: SQLiteStatement, args: Array<out Any?>) {
    args.forEachIndexed { i, value ->
      when (value) {
        null -> _stmt.bindNull(i + 1)
        is String -> _stmt.bindText(i + 1, value)
        is Long -> _stmt.bindLong(i + 1, value)
        is Int -> _stmt.bindLong(i + 1, value.toLong())
        is Boolean -> _stmt.bindLong(i + 1, if (value) 1L else 0L)
        else -> error("unbindable ${value::class}")
      }
    }
  }

  /**
   * Builds the comma-separated placeholders for an IN list, for example ?,?,? for three ids.
   */
  private fun __marks(count: Int): String = StringBuilder().also { appendPlaceholders(it, count) }.toString()

  /**
   * SQL NULL maps to Kotlin null here and in __longOrNull.
   */
  private fun __text(_stmt: SQLiteStatement, i: Int): String? = if (_stmt.isNull(i)) null else _stmt.getText(i)

  private fun __longOrNull(_stmt: SQLiteStatement, i: Int): Long? = if (_stmt.isNull(i)) null else _stmt.getLong(i)

  /**
   * Reads the first column of the first row only; null when there is no row or the value is NULL.
   */
  private fun __long(_stmt: SQLiteStatement): Long? = if (_stmt.step()) __longOrNull(_stmt, 0) else null

  /**
   * No row and NULL both read as 0; the Long is narrowed to Int.
   */
  private fun __int(_stmt: SQLiteStatement): Int = (__long(_stmt) ?: 0L).toInt()

  /**
   * Any nonzero first value is true, matching EXISTS's 1 or 0.
   */
  private fun __flag(_stmt: SQLiteStatement): Boolean = (__long(_stmt) ?: 0L) != 0L

  /**
   * Collects the first column of every row, so the query must select a text column first.
   */
  private fun __texts(_stmt: SQLiteStatement): List<String> = buildList { while (_stmt.step()) add(_stmt.getText(0)) }

  private fun __longs(_stmt: SQLiteStatement): List<Long> = buildList { while (_stmt.step()) add(_stmt.getLong(0)) }

  /**
   * Column positions are looked up by name once, before stepping, and c[i] is the result index of
   * names[i]; getColumnIndexOrThrow fails when a name is absent, so readers need a projection with
   * all their columns, such as SELECT * or c.*.
   */
  private fun <T> __rows(_stmt: SQLiteStatement, names: List<String>, make: (IntArray) -> T): List<T> {
    val c = IntArray(names.size) { getColumnIndexOrThrow(_stmt, names[it]) }
    return buildList { while (_stmt.step()) add(make(c)) }
  }

  /**
   * Builds ChatMessageRow positionally: c[i] follows MESSAGE_COLUMNS and the argument order
   * follows the constructor, so adding or moving a column means changing both. Nullable columns go
   * through __text or __longOrNull, flags are true when nonzero, and counts are narrowed to Int.
   */
  private fun __messages(s: SQLiteStatement): List<ChatMessageRow> = __rows(s, MESSAGE_COLUMNS) { c ->
    ChatMessageRow(s.getText(c[0]), s.getText(c[1]), s.getText(c[2]), s.getText(c[3]), s.getText(c[4]), s.getLong(c[5]),
        s.getText(c[6]), s.getLong(c[7]), s.getLong(c[8]), s.getLong(c[9]), __longOrNull(s, c[10]), s.getText(c[11]),
        s.getText(c[12]), __text(s, c[13]), __text(s, c[14]), __text(s, c[15]), s.getText(c[16]), s.getLong(c[17]).toInt(),
        s.getLong(c[18]) != 0L, __longOrNull(s, c[19]), __text(s, c[20]), __longOrNull(s, c[21]), __longOrNull(s, c[22]),
        __longOrNull(s, c[23]), s.getLong(c[24]) != 0L, s.getLong(c[25]) != 0L, s.getLong(c[26]), s.getLong(c[27]) != 0L,
        __text(s, c[28]), s.getLong(c[29]) != 0L, __text(s, c[30]), s.getLong(c[31]) != 0L, s.getLong(c[32]) != 0L,
        s.getLong(c[33]).toInt(), s.getLong(c[34]) != 0L)
  }

  /**
   * The chunk's audio bytes are read as a BLOB with getBlob.
   */
  private fun __chunks(s: SQLiteStatement): List<ChatVoiceChunkRow> = __rows(s, CHUNK_COLUMNS) { c ->
    ChatVoiceChunkRow(s.getText(c[0]), s.getLong(c[1]).toInt(), s.getBlob(c[2]), s.getLong(c[3]) != 0L, s.getText(c[4]),
        s.getLong(c[5]).toInt(), __longOrNull(s, c[6]), __text(s, c[7]), __longOrNull(s, c[8]))
  }

  private fun __blobs(s: SQLiteStatement): List<ChatBlobRow> = __rows(s, BLOB_COLUMNS) { c ->
    ChatBlobRow(s.getText(c[0]), s.getText(c[1]), s.getText(c[2]), s.getText(c[3]), s.getLong(c[4]), s.getText(c[5]),
        s.getLong(c[6]) != 0L, s.getLong(c[7]) != 0L, s.getLong(c[8]))
  }

  /**
   * Column names are listed inline; only name may be NULL.
   */
  private fun __members(s: SQLiteStatement): List<ChatMemberRow> =
      __rows(s, listOf("owner", "device", "role", "name", "publicSpki", "removed")) { c ->
        ChatMemberRow(s.getText(c[0]), s.getText(c[1]), s.getText(c[2]), __text(s, c[3]), s.getText(c[4]), s.getLong(c[5]) != 0L)
      }

  /**
   * groupId, rosterAtMs, inviteCode, inviteExpiresAt and inviteToken may be NULL; every other
   * column is required.
   */
  private fun __syncs(s: SQLiteStatement): List<ChatSyncRow> = __rows(s, SYNC_COLUMNS) { c ->
    ChatSyncRow(s.getText(c[0]), __text(s, c[1]), s.getLong(c[2]), s.getText(c[3]), s.getLong(c[4]), s.getLong(c[5]),
        s.getLong(c[6]), __longOrNull(s, c[7]), __text(s, c[8]), __longOrNull(s, c[9]), s.getLong(c[10]), __text(s, c[11]))
  }

  private fun __tombstones(s: SQLiteStatement): List<ChatTombstoneRow> =
      __rows(s, listOf("owner", "groupId", "generation", "messageId", "purgedAtMs")) { c ->
        ChatTombstoneRow(s.getText(c[0]), s.getText(c[1]), s.getLong(c[2]), s.getText(c[3]), s.getLong(c[4]))
      }

  /**
   * name, role and ownerLabel may be NULL; archived and hidden become booleans.
   */
  private fun __fences(s: SQLiteStatement): List<ChatGroupFenceRow> = __rows(s, FENCE_COLUMNS) { c ->
    ChatGroupFenceRow(s.getText(c[0]), s.getText(c[1]), s.getLong(c[2]), s.getLong(c[3]), __text(s, c[4]), __text(s, c[5]),
        s.getLong(c[6]), s.getLong(c[7]), __text(s, c[8]), s.getLong(c[9]) != 0L, s.getLong(c[10]) != 0L)
  }

  /**
   * clipBlobId and withdrawnAtMs may be NULL; a null withdrawnAtMs marks a send not yet withdrawn.
   */
  private fun __pendings(s: SQLiteStatement): List<ChatPendingSendRow> =
      __rows(s, listOf("id", "owner", "groupId", "generation", "text", "clipBlobId", "createdAtMs", "withdrawnAtMs")) { c ->
        ChatPendingSendRow(s.getText(c[0]), s.getText(c[1]), s.getText(c[2]), s.getLong(c[3]), s.getText(c[4]), __text(s, c[5]),
            s.getLong(c[6]), __longOrNull(s, c[7]))
      }

  private fun __reservations(s: SQLiteStatement): List<ChatReservationRow> =
      __rows(s, listOf("token", "owner", "purpose", "remainingBytes", "createdAtMs")) { c ->
        ChatReservationRow(s.getText(c[0]), s.getText(c[1]), s.getText(c[2]), s.getLong(c[3]), s.getLong(c[4]))
      }

  private fun __deletions(s: SQLiteStatement): List<ChatFileDeletionRow> =
      __rows(s, listOf("jobId", "owner", "blobId", "path", "size", "sha256", "queuedAtMs")) { c ->
        ChatFileDeletionRow(s.getText(c[0]), s.getText(c[1]), s.getText(c[2]), s.getText(c[3]), s.getLong(c[4]), s.getText(c[5]),
            s.getLong(c[6]))
      }

  public companion object {
    /** ChatMeta's kinds: reaction, edit, pin and reschedule rows. */
    private const val META: String = "('react','edit','pin','reschedule')"

    /** Not yet answered by the server. */
    private const val PENDING: String = "serverSeq IS NULL AND state NOT IN ('uploaded','refused')"

    /** Binds the account twice; a null account matches every message. Needs the message table as `m`. */
    private const val ACCOUNT: String = "(? IS NULL OR EXISTS(SELECT 1 FROM chat_account_messages_v1 a WHERE a.owner=m.owner " +
        "AND a.messageId=m.id AND a.accountId=?))"

    /**
     * Spliced into SET clauses to put a voice end back to pending; setEnd, setEndPending and
     * rearmTerminalVoices share it.
     */
    private const val END_PENDING: String = "endUploaded=0, endIncomplete=0, voiceUnrecoverable=0"

    /**
     * The ends that endsToUploadAfter excludes: incomplete or refused.
     */
    private const val END_TERMINAL: String = "(endIncomplete=1 OR voiceUnrecoverable=1)"

    /**
     * Binds owner, groupId and generation first; callers append further conditions and ORDER BY,
     * with their own arguments after these three.
     */
    private const val IN_GROUP: String = "SELECT * FROM chat_messages_v1 WHERE owner=? AND groupId=? AND generation=?"

    /**
     * Bind order: state, seq, owner, id.
     */
    private const val SET_ACCEPTED: String = "UPDATE chat_messages_v1 SET state=?, serverSeq=? WHERE owner=? AND id=?"

    /**
     * Bind order: owner, groupId, sender, target id.
     */
    private const val WITHDRAWN: String = "SELECT EXISTS(SELECT 1 FROM chat_messages_v1 WHERE owner=? AND groupId=? AND sender=? " +
        "AND kind='withdraw' AND withdrawTarget=?)"

    private const val TOMBSTONE: String = "SELECT * FROM chat_tombstones_v1 WHERE owner=? AND groupId=? AND messageId=?"

    /**
     * The 35 message columns; each name's position is the index __messages reads it at.
     */
    private val MESSAGE_COLUMNS: List<String> = listOf("id", "owner", "groupId", "sender", "epoch", "authorSeq", "kind", "sentAtMs",
        "receivedAtMs", "arrivalSeq", "serverSeq", "envelope", "sig", "endJson", "endSig", "blobId", "state", "localAcks", "live",
        "liveUntilMs", "liveSession", "liveOrder", "seenAtMs", "heardAtMs", "pinned", "endUploaded", "generation", "complete", "via",
        "hidden", "withdrawTarget", "voiceVerified", "endIncomplete", "voiceVerifyFailures", "voiceUnrecoverable")

    private val CHUNK_COLUMNS: List<String> =
        listOf("messageId", "idx", "bytes", "uploaded", "sig", "auCount", "liveUntilMs", "liveSession", "liveOrder")

    private val BLOB_COLUMNS: List<String> =
        listOf("blobId", "owner", "mime", "path", "size", "sha256", "uploaded", "pinned", "lastUsedMs")

    /**
     * Positions line up with the c indices in __syncs, as the other column lists do with their
     * readers.
     */
    private val SYNC_COLUMNS: List<String> = listOf("owner", "groupId", "cursor", "epoch", "nextAuthorSeq", "nextArrivalSeq",
        "lastSeenArrivalSeq", "rosterAtMs", "inviteCode", "inviteExpiresAt", "generation", "inviteToken")

    private val FENCE_COLUMNS: List<String> = listOf("owner", "groupId", "generation", "cursor", "name", "role", "latestSeq",
        "seenLatestSeq", "ownerLabel", "archived", "hidden")

    /**
     * No type converters: every column here is bound and read as a number, text or blob.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
