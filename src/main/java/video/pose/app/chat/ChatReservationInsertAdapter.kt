/*
 * Writes a ChatReservationRow into chat_reservations_v1 with INSERT OR REPLACE, binding five
 * fields in column order; a conflicting row is replaced, so remainingBytes takes the new entity's
 * value rather than being added to the stored one.
 */
package video.pose.app.chat

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class ChatReservationInsertAdapter : EntityInsertAdapter<ChatReservationRow>() {
	override fun createQuery(): String = "INSERT OR REPLACE INTO `chat_reservations_v1` (`token`,`owner`,`purpose`,`remainingBytes`,`createdAtMs`) VALUES (?,?,?,?,?)"

	override fun bind(statement: SQLiteStatement, entity: ChatReservationRow) {
		statement.bindText(1, entity.token)
		statement.bindText(2, entity.owner)
		statement.bindText(3, entity.purpose)
		statement.bindLong(4, entity.remainingBytes)
		statement.bindLong(5, entity.createdAtMs)
	}
}
