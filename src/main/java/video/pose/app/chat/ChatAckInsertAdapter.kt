/*
 * Binds a ChatAckRow's three text fields into chat_acks_v1 in column-list order; with INSERT OR
 * IGNORE, a row that conflicts with an existing one is skipped.
 */
package video.pose.app.chat

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class ChatAckInsertAdapter : EntityInsertAdapter<ChatAckRow>() {
	override fun createQuery(): String = "INSERT OR IGNORE INTO `chat_acks_v1` (`owner`,`peer`,`messageId`) VALUES (?,?,?)"

	override fun bind(statement: SQLiteStatement, entity: ChatAckRow) {
		statement.bindText(1, entity.owner)
		statement.bindText(2, entity.peer)
		statement.bindText(3, entity.messageId)
	}
}
