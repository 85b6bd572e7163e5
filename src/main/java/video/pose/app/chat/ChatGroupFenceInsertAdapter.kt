/*
 * Room insert adapter, visible only inside its module, that writes a ChatGroupFenceRow into
 * chat_group_fences_v1 with INSERT OR REPLACE, so a conflicting row is replaced whole rather than
 * merged.
 */
package video.pose.app.chat

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class ChatGroupFenceInsertAdapter : EntityInsertAdapter<ChatGroupFenceRow>() {
	override fun createQuery(): String = "INSERT OR REPLACE INTO `chat_group_fences_v1` (`owner`,`groupId`,`generation`,`cursor`,`name`,`role`,`latestSeq`,`seenLatestSeq`,`ownerLabel`,`archived`,`hidden`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

	override fun bind(statement: SQLiteStatement, entity: ChatGroupFenceRow) {
		statement.bindText(1, entity.owner)
		statement.bindText(2, entity.groupId)
		statement.bindLong(3, entity.generation)
		statement.bindLong(4, entity.cursor)
		// name, role and ownerLabel are nullable; each is bound as SQL NULL when absent rather
		// than as text, so a replace clears any earlier value.
		val _tmpName: String? = entity.name
		if (_tmpName == null) {
			statement.bindNull(5)
		} else {
			statement.bindText(5, _tmpName)
		}
		val _tmpRole: String? = entity.role
		if (_tmpRole == null) {
			statement.bindNull(6)
		} else {
			statement.bindText(6, _tmpRole)
		}
		statement.bindLong(7, entity.latestSeq)
		statement.bindLong(8, entity.seenLatestSeq)
		val _tmpOwnerLabel: String? = entity.ownerLabel
		if (_tmpOwnerLabel == null) {
			statement.bindNull(9)
		} else {
			statement.bindText(9, _tmpOwnerLabel)
		}
		// archived and hidden are stored as the integers 1 or 0.
		val _tmp: Int = if (entity.archived) 1 else 0
		statement.bindLong(10, _tmp.toLong())
		val _tmp_1: Int = if (entity.hidden) 1 else 0
		statement.bindLong(11, _tmp_1.toLong())
	}
}
