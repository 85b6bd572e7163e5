/*
 * Writes a ChatMessageRow into chat_messages_v1 by binding its 35 fields to the 35 placeholders in
 * the order the column list names them. With INSERT OR IGNORE, a row that conflicts with a stored
 * one is skipped, so later changes to state, acks, seen times or flags on the same message never
 * reach the table through this adapter. Adding or moving a column means changing the query text
 * and the bind indices together, since binding is purely positional.
 */
package video.pose.app.chat

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class ChatMessageInsertAdapter : EntityInsertAdapter<ChatMessageRow>() {
	override fun createQuery(): String = "INSERT OR IGNORE INTO `chat_messages_v1` (`id`,`owner`,`groupId`,`sender`,`epoch`,`authorSeq`,`kind`,`sentAtMs`,`receivedAtMs`,`arrivalSeq`,`serverSeq`,`envelope`,`sig`,`endJson`,`endSig`,`blobId`,`state`,`localAcks`,`live`,`liveUntilMs`,`liveSession`,`liveOrder`,`seenAtMs`,`heardAtMs`,`pinned`,`endUploaded`,`generation`,`complete`,`via`,`hidden`,`withdrawTarget`,`voiceVerified`,`endIncomplete`,`voiceVerifyFailures`,`voiceUnrecoverable`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

	override fun bind(statement: SQLiteStatement, entity: ChatMessageRow) {
		statement.bindText(1, entity.id)
		statement.bindText(2, entity.owner)
		statement.bindText(3, entity.groupId)
		statement.bindText(4, entity.sender)
		statement.bindText(5, entity.epoch)
		statement.bindLong(6, entity.authorSeq)
		statement.bindText(7, entity.kind)
		statement.bindLong(8, entity.sentAtMs)
		statement.bindLong(9, entity.receivedAtMs)
		statement.bindLong(10, entity.arrivalSeq)
		// serverSeq may be null and is then bound as SQL NULL; the same null-or-value pattern
		// repeats below for endJson, endSig, blobId, liveUntilMs, liveSession, liveOrder,
		// seenAtMs, heardAtMs, via and withdrawTarget.
		val _tmpServerSeq: Long? = entity.serverSeq
		if (_tmpServerSeq == null) {
			statement.bindNull(11)
		} else {
			statement.bindLong(11, _tmpServerSeq)
		}
		statement.bindText(12, entity.envelope)
		statement.bindText(13, entity.sig)
		val _tmpEndJson: String? = entity.endJson
		if (_tmpEndJson == null) {
			statement.bindNull(14)
		} else {
			statement.bindText(14, _tmpEndJson)
		}
		val _tmpEndSig: String? = entity.endSig
		if (_tmpEndSig == null) {
			statement.bindNull(15)
		} else {
			statement.bindText(15, _tmpEndSig)
		}
		val _tmpBlobId: String? = entity.blobId
		if (_tmpBlobId == null) {
			statement.bindNull(16)
		} else {
			statement.bindText(16, _tmpBlobId)
		}
		statement.bindText(17, entity.state)
		// localAcks is widened with toLong because bindLong is the integer binder this statement
		// uses.
		statement.bindLong(18, entity.localAcks.toLong())
		// live becomes 1 or 0; the other flags below (pinned, endUploaded, complete, hidden,
		// voiceVerified, endIncomplete, voiceUnrecoverable) use the same encoding.
		val _tmp: Int = if (entity.live) 1 else 0
		statement.bindLong(19, _tmp.toLong())
		val _tmpLiveUntilMs: Long? = entity.liveUntilMs
		if (_tmpLiveUntilMs == null) {
			statement.bindNull(20)
		} else {
			statement.bindLong(20, _tmpLiveUntilMs)
		}
		val _tmpLiveSession: String? = entity.liveSession
		if (_tmpLiveSession == null) {
			statement.bindNull(21)
		} else {
			statement.bindText(21, _tmpLiveSession)
		}
		val _tmpLiveOrder: Long? = entity.liveOrder
		if (_tmpLiveOrder == null) {
			statement.bindNull(22)
		} else {
			statement.bindLong(22, _tmpLiveOrder)
		}
		val _tmpSeenAtMs: Long? = entity.seenAtMs
		if (_tmpSeenAtMs == null) {
			statement.bindNull(23)
		} else {
			statement.bindLong(23, _tmpSeenAtMs)
		}
		val _tmpHeardAtMs: Long? = entity.heardAtMs
		if (_tmpHeardAtMs == null) {
			statement.bindNull(24)
		} else {
			statement.bindLong(24, _tmpHeardAtMs)
		}
		val _tmp_1: Int = if (entity.pinned) 1 else 0
		statement.bindLong(25, _tmp_1.toLong())
		val _tmp_2: Int = if (entity.endUploaded) 1 else 0
		statement.bindLong(26, _tmp_2.toLong())
		statement.bindLong(27, entity.generation)
		val _tmp_3: Int = if (entity.complete) 1 else 0
		statement.bindLong(28, _tmp_3.toLong())
		val _tmpVia: String? = entity.via
		if (_tmpVia == null) {
			statement.bindNull(29)
		} else {
			statement.bindText(29, _tmpVia)
		}
		val _tmp_4: Int = if (entity.hidden) 1 else 0
		statement.bindLong(30, _tmp_4.toLong())
		val _tmpWithdrawTarget: String? = entity.withdrawTarget
		if (_tmpWithdrawTarget == null) {
			statement.bindNull(31)
		} else {
			statement.bindText(31, _tmpWithdrawTarget)
		}
		val _tmp_5: Int = if (entity.voiceVerified) 1 else 0
		statement.bindLong(32, _tmp_5.toLong())
		val _tmp_6: Int = if (entity.endIncomplete) 1 else 0
		statement.bindLong(33, _tmp_6.toLong())
		// voiceVerifyFailures is a count widened to Long like localAcks, stored at position 34
		// between two flag columns.
		statement.bindLong(34, entity.voiceVerifyFailures.toLong())
		val _tmp_7: Int = if (entity.voiceUnrecoverable) 1 else 0
		statement.bindLong(35, _tmp_7.toLong())
	}
}
