/*
 * Writes a ChatVoiceChunkRow into chat_voice_chunks_v1 with INSERT OR IGNORE, binding nine fields
 * by position; a chunk that conflicts with a stored one is skipped, so its bytes, uploaded flag
 * and signature are not overwritten.
 */
package video.pose.app.chat

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class ChatVoiceChunkInsertAdapter : EntityInsertAdapter<ChatVoiceChunkRow>() {
	override fun createQuery(): String = "INSERT OR IGNORE INTO `chat_voice_chunks_v1` (`messageId`,`idx`,`bytes`,`uploaded`,`sig`,`auCount`,`liveUntilMs`,`liveSession`,`liveOrder`) VALUES (?,?,?,?,?,?,?,?,?)"

	override fun bind(statement: SQLiteStatement, entity: ChatVoiceChunkRow) {
		statement.bindText(1, entity.messageId)
		statement.bindLong(2, entity.idx.toLong())
		// The chunk payload is bound as a BLOB, not as text.
		statement.bindBlob(3, entity.bytes)
		val _tmp: Int = if (entity.uploaded) 1 else 0
		statement.bindLong(4, _tmp.toLong())
		statement.bindText(5, entity.sig)
		statement.bindLong(6, entity.auCount.toLong())
		// The three live fields are each nullable and each binds NULL on its own when absent.
		val _tmpLiveUntilMs: Long? = entity.liveUntilMs
		if (_tmpLiveUntilMs == null) {
			statement.bindNull(7)
		} else {
			statement.bindLong(7, _tmpLiveUntilMs)
		}
		val _tmpLiveSession: String? = entity.liveSession
		if (_tmpLiveSession == null) {
			statement.bindNull(8)
		} else {
			statement.bindText(8, _tmpLiveSession)
		}
		val _tmpLiveOrder: Long? = entity.liveOrder
		if (_tmpLiveOrder == null) {
			statement.bindNull(9)
		} else {
			statement.bindLong(9, _tmpLiveOrder)
		}
	}
}
