/*
 * Writes one CodecCapabilityRow to codec_capabilities_v2 using INSERT OR REPLACE. A row that
 * clashes with an existing key or unique value is deleted first, so a repeated write overwrites
 * rather than throws. bind fills the nine placeholders in createQuery's column order.
 */
package video.pose.app.media

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class CodecCapabilityRowInsertAdapter : EntityInsertAdapter<CodecCapabilityRow>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `codec_capabilities_v2` (`buildFingerprint`,`appVersionCode`,`mime`,`specKey`,`status`,`encoderName`,`reason`,`probedAtMs`,`payloadJson`) VALUES (?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: CodecCapabilityRow) {
    statement.bindText(1, entity.buildFingerprint)
    statement.bindLong(2, entity.appVersionCode)
    statement.bindText(3, entity.mime)
    statement.bindText(4, entity.specKey)
    statement.bindText(5, entity.status)
    // encoderName and reason are optional and become SQL NULL when null.
    val _tmpEncoderName: String? = entity.encoderName
    if (_tmpEncoderName == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpEncoderName)
    }
    val _tmpReason: String? = entity.reason
    if (_tmpReason == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpReason)
    }
    statement.bindLong(8, entity.probedAtMs)
    statement.bindText(9, entity.payloadJson)
  }
}
