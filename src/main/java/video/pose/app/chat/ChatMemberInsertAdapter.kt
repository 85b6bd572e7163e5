/*
 * Writes a ChatMemberRow into chat_members_v1 with INSERT OR REPLACE, binding six fields by
 * position; a conflicting row is overwritten whole.
 */
package video.pose.app.chat

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class ChatMemberInsertAdapter : EntityInsertAdapter<ChatMemberRow>() {
	override fun createQuery(): String = "INSERT OR REPLACE INTO `chat_members_v1` (`owner`,`device`,`role`,`name`,`publicSpki`,`removed`) VALUES (?,?,?,?,?,?)"

	override fun bind(statement: SQLiteStatement, entity: ChatMemberRow) {
		statement.bindText(1, entity.owner)
		statement.bindText(2, entity.device)
		statement.bindText(3, entity.role)
		// Only name is nullable in this row and binds NULL when missing.
		val _tmpName: String? = entity.name
		if (_tmpName == null) {
			statement.bindNull(4)
		} else {
			statement.bindText(4, _tmpName)
		}
		statement.bindText(5, entity.publicSpki)
		// removed is stored as 1 or 0.
		val _tmp: Int = if (entity.removed) 1 else 0
		statement.bindLong(6, _tmp.toLong())
	}
}
