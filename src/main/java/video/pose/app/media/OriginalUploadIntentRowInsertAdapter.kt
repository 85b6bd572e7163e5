/*
 * Inserts one OriginalUploadIntentRow into original_upload_intents_v2 with INSERT OR ABORT, so a
 * row that conflicts with an existing key or constraint makes the statement fail with an exception
 * instead of overwriting it. createQuery names sixteen columns and bind fills placeholders 1 to 16
 * in exactly that order, so adding or moving a column means changing both. assetId, state,
 * revision and attempt are always bound with values, and every other field is optional.
 */
package video.pose.app.media

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class OriginalUploadIntentRowInsertAdapter : EntityInsertAdapter<OriginalUploadIntentRow>()
    {
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `original_upload_intents_v2` (`assetId`,`state`,`revision`,`attempt`,`expectedCrc64`,`lastError`,`receiptId`,`receiptOwner`,`receiptIdentityDigest`,`receiptObjectKey`,`receiptCrc64`,`receiptVerifiedBy`,`receiptVerifiedAtMs`,`location`,`receiptLocation`,`receiptEtag`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: OriginalUploadIntentRow) {
    statement.bindText(1, entity.assetId)
    statement.bindText(2, entity.state)
    statement.bindLong(3, entity.revision)
    statement.bindLong(4, entity.attempt)
    // From here on each field is nullable. A null value is bound as SQL NULL and otherwise its
    // text or number is bound. For example, a row with every receipt field null stores NULL in
    // columns 7 to 13, 15 and 16.
    val _tmpExpectedCrc64: String? = entity.expectedCrc64
    if (_tmpExpectedCrc64 == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpExpectedCrc64)
    }
    val _tmpLastError: String? = entity.lastError
    if (_tmpLastError == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpLastError)
    }
    val _tmpReceiptId: String? = entity.receiptId
    if (_tmpReceiptId == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpReceiptId)
    }
    val _tmpReceiptOwner: String? = entity.receiptOwner
    if (_tmpReceiptOwner == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpReceiptOwner)
    }
    val _tmpReceiptIdentityDigest: String? = entity.receiptIdentityDigest
    if (_tmpReceiptIdentityDigest == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpReceiptIdentityDigest)
    }
    val _tmpReceiptObjectKey: String? = entity.receiptObjectKey
    if (_tmpReceiptObjectKey == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpReceiptObjectKey)
    }
    val _tmpReceiptCrc64: String? = entity.receiptCrc64
    if (_tmpReceiptCrc64 == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpReceiptCrc64)
    }
    val _tmpReceiptVerifiedBy: String? = entity.receiptVerifiedBy
    if (_tmpReceiptVerifiedBy == null) {
      statement.bindNull(12)
    } else {
      statement.bindText(12, _tmpReceiptVerifiedBy)
    }
    // receiptVerifiedAtMs is the only nullable numeric field here and goes through bindLong, while
    // the other optional fields are text.
    val _tmpReceiptVerifiedAtMs: Long? = entity.receiptVerifiedAtMs
    if (_tmpReceiptVerifiedAtMs == null) {
      statement.bindNull(13)
    } else {
      statement.bindLong(13, _tmpReceiptVerifiedAtMs)
    }
    // location, at placeholder 14, sits between the receipt fields. Its index must match its
    // position in createQuery, not where it falls among the field names.
    val _tmpLocation: String? = entity.location
    if (_tmpLocation == null) {
      statement.bindNull(14)
    } else {
      statement.bindText(14, _tmpLocation)
    }
    val _tmpReceiptLocation: String? = entity.receiptLocation
    if (_tmpReceiptLocation == null) {
      statement.bindNull(15)
    } else {
      statement.bindText(15, _tmpReceiptLocation)
    }
    val _tmpReceiptEtag: String? = entity.receiptEtag
    if (_tmpReceiptEtag == null) {
      statement.bindNull(16)
    } else {
      statement.bindText(16, _tmpReceiptEtag)
    }
  }
}
