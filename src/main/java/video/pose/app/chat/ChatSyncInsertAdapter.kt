/*
 * Writes a ChatSyncRow into chat_sync_v1 with INSERT OR REPLACE, binding its twelve fields by
 * position. A conflicting row is replaced whole, so each counter (cursor, nextAuthorSeq,
 * nextArrivalSeq, lastSeenArrivalSeq, generation) takes exactly the entity's value, with no max or
 * merge against the stored row.
 */
package video.pose.app.chat

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class ChatSyncInsertAdapter : EntityInsertAdapter<ChatSyncRow>() {
	override fun createQuery(): String = "INSERT OR REPLACE INTO `chat_sync_v1` (`owner`,`groupId`,`cursor`,`epoch`,`nextAuthorSeq`,`nextArrivalSeq`,`lastSeenArrivalSeq`,`rosterAtMs`,`inviteCode`,`inviteExpiresAt`,`generation`,`inviteToken`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

	override fun bind(statement: SQLiteStatement, entity: ChatSyncRow) {
		statement.bindText(1, entity.owner)
		// groupId is nullable in this row, unlike in the other chat tables here, and binds as SQL
		// NULL when absent.
		val _tmpGroupId: String? = entity.groupId
		if (_tmpGroupId == null) {
			statement.bindNull(2)
		} else {
			statement.bindText(2, _tmpGroupId)
		}
		statement.bindLong(3, entity.cursor)
		statement.bindText(4, entity.epoch)
		statement.bindLong(5, entity.nextAuthorSeq)
		statement.bindLong(6, entity.nextArrivalSeq)
		statement.bindLong(7, entity.lastSeenArrivalSeq)
		val _tmpRosterAtMs: Long? = entity.rosterAtMs
		if (_tmpRosterAtMs == null) {
			statement.bindNull(8)
		} else {
			statement.bindLong(8, _tmpRosterAtMs)
		}
		// inviteCode, inviteExpiresAt and inviteToken each bind NULL on their own, so a row may
		// carry any mix of them.
		val _tmpInviteCode: String? = entity.inviteCode
		if (_tmpInviteCode == null) {
			statement.bindNull(9)
		} else {
			statement.bindText(9, _tmpInviteCode)
		}
		val _tmpInviteExpiresAt: Long? = entity.inviteExpiresAt
		if (_tmpInviteExpiresAt == null) {
			statement.bindNull(10)
		} else {
			statement.bindLong(10, _tmpInviteExpiresAt)
		}
		statement.bindLong(11, entity.generation)
		val _tmpInviteToken: String? = entity.inviteToken
		if (_tmpInviteToken == null) {
			statement.bindNull(12)
		} else {
			statement.bindText(12, _tmpInviteToken)
		}
	}
}
