/*
 * Writes a ChatPendingSendRow into chat_pending_sends_v1 with INSERT OR REPLACE, so saving a row
 * that conflicts with an existing one rewrites it in full, including text and withdrawnAtMs.
 */
package video.pose.app.chat

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class ChatPendingSendInsertAdapter : EntityInsertAdapter<ChatPendingSendRow>() {
	override fun createQuery(): String = "INSERT OR REPLACE INTO `chat_pending_sends_v1` (`id`,`owner`,`groupId`,`generation`,`text`,`clipBlobId`,`createdAtMs`,`withdrawnAtMs`) VALUES (?,?,?,?,?,?,?,?)"

	override fun bind(statement: SQLiteStatement, entity: ChatPendingSendRow) {
		statement.bindText(1, entity.id)
		statement.bindText(2, entity.owner)
		statement.bindText(3, entity.groupId)
		statement.bindLong(4, entity.generation)
		statement.bindText(5, entity.text)
		// clipBlobId binds as SQL NULL when it is null.
		val _tmpClipBlobId: String? = entity.clipBlobId
		if (_tmpClipBlobId == null) {
			statement.bindNull(6)
		} else {
			statement.bindText(6, _tmpClipBlobId)
		}
		statement.bindLong(7, entity.createdAtMs)
		// withdrawnAtMs binds NULL when unset, so a replace with a null value clears an earlier
		// withdrawal time.
		val _tmpWithdrawnAtMs: Long? = entity.withdrawnAtMs
		if (_tmpWithdrawnAtMs == null) {
			statement.bindNull(8)
		} else {
			statement.bindLong(8, _tmpWithdrawnAtMs)
		}
	}
}
