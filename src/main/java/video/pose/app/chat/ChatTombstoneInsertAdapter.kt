/*
 * Records a ChatTombstoneRow in chat_tombstones_v1 with INSERT OR IGNORE; inserting a conflicting
 * tombstone again leaves the stored one, and its purgedAtMs, unchanged.
 */
package video.pose.app.chat

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class ChatTombstoneInsertAdapter : EntityInsertAdapter<ChatTombstoneRow>() {
	override fun createQuery(): String = "INSERT OR IGNORE INTO `chat_tombstones_v1` (`owner`,`groupId`,`generation`,`messageId`,`purgedAtMs`) VALUES (?,?,?,?,?)"

	override fun bind(statement: SQLiteStatement, entity: ChatTombstoneRow) {
		statement.bindText(1, entity.owner)
		statement.bindText(2, entity.groupId)
		statement.bindLong(3, entity.generation)
		statement.bindText(4, entity.messageId)
		statement.bindLong(5, entity.purgedAtMs)
	}
}
