package video.pose.app.media

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class MediaIndexDao_Impl(
  private val __db: RoomDatabase,
) : MediaIndexDao {
  /**
   * Looks up at most one capability row by the exact four-part key and returns null when there is
   * no match. The read runs read-only and outside a transaction.
   */
  public override suspend fun capability(
    buildFingerprint: String,
    appVersionCode: Long,
    mime: String,
    specKey: String,
  ): CodecCapabilityRow? {
    val _sql: String =
        "SELECT * FROM codec_capabilities_v2 WHERE buildFingerprint = ? AND appVersionCode = ? AND mime = ? AND specKey = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, buildFingerprint)
        _argIndex = 2
        _stmt.bindLong(_argIndex, appVersionCode)
        _argIndex = 3
        _stmt.bindText(_argIndex, mime)
        _argIndex = 4
        _stmt.bindText(_argIndex, specKey)
        // Columns are found by name, so the order of columns from SELECT * does not matter. A
        // column missing from the table throws here instead of being read from the wrong position.
        val _columnIndexOfBuildFingerprint: Int = getColumnIndexOrThrow(_stmt, "buildFingerprint")
        val _columnIndexOfAppVersionCode: Int = getColumnIndexOrThrow(_stmt, "appVersionCode")
        val _columnIndexOfMime: Int = getColumnIndexOrThrow(_stmt, "mime")
        val _columnIndexOfSpecKey: Int = getColumnIndexOrThrow(_stmt, "specKey")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfEncoderName: Int = getColumnIndexOrThrow(_stmt, "encoderName")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfProbedAtMs: Int = getColumnIndexOrThrow(_stmt, "probedAtMs")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _result: CodecCapabilityRow?
        if (_stmt.step()) {
          val _tmpBuildFingerprint: String
          _tmpBuildFingerprint = _stmt.getText(_columnIndexOfBuildFingerprint)
          val _tmpAppVersionCode: Long
          _tmpAppVersionCode = _stmt.getLong(_columnIndexOfAppVersionCode)
          val _tmpMime: String
          _tmpMime = _stmt.getText(_columnIndexOfMime)
          val _tmpSpecKey: String
          _tmpSpecKey = _stmt.getText(_columnIndexOfSpecKey)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpEncoderName: String?
          if (_stmt.isNull(_columnIndexOfEncoderName)) {
            _tmpEncoderName = null
          } else {
            _tmpEncoderName = _stmt.getText(_columnIndexOfEncoderName)
          }
          val _tmpReason: String?
          if (_stmt.isNull(_columnIndexOfReason)) {
            _tmpReason = null
          } else {
            _tmpReason = _stmt.getText(_columnIndexOfReason)
          }
          val _tmpProbedAtMs: Long
          _tmpProbedAtMs = _stmt.getLong(_columnIndexOfProbedAtMs)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          _result =
              CodecCapabilityRow(_tmpBuildFingerprint,_tmpAppVersionCode,_tmpMime,_tmpSpecKey,_tmpStatus,_tmpEncoderName,_tmpReason,_tmpProbedAtMs,_tmpPayloadJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Evicts only SEALED or VERIFIED assets of the stream. STAGED and already EVICTED rows are left
   * alone. Returns how many rows changed, which may be 0.
   */
  public override suspend fun evictStream(streamId: String): Int {
    val _sql: String =
        "UPDATE media_assets_v2 SET state = 'EVICTED' WHERE streamId = ? AND state IN ('SEALED', 'VERIFIED')"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, streamId)
        _stmt.step()
        // Counts the changes made by the statement just stepped on this connection, so it has to
        // run before any other write on the same connection.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The 'WRITING' guard lets only the first call end a stream. Repeated or late calls return 0 and
   * keep the first status.
   */
  public override suspend fun endStream(
    streamId: String,
    status: String,
    endedElapsedMs: Long?,
    endReason: String?,
  ): Int {
    val _sql: String =
        "UPDATE media_streams_v2 SET status = ?, endedElapsedMs = ?, endReason = ? WHERE streamId = ? AND status = 'WRITING'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        // A null argument writes NULL into the column. It does not leave the stored value as it
        // was.
        if (endedElapsedMs == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, endedElapsedMs)
        }
        _argIndex = 3
        if (endReason == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, endReason)
        }
        _argIndex = 4
        _stmt.bindText(_argIndex, streamId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves STAGED to SEALED only. Returns 0 when the asset is missing or already past STAGED.
   */
  public override suspend fun finalizeStagedAsset(assetId: String): Int {
    val _sql: String =
        "UPDATE media_assets_v2 SET state = 'SEALED' WHERE assetId = ? AND state = 'STAGED'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, assetId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Bumping revision makes any update still holding the old revision match no rows, so such a
   * writer sees 0 and has to reread.
   */
  public override suspend fun admitOriginalSource(assetId: String): Int {
    val _sql: String =
        "UPDATE original_upload_intents_v2 SET state = 'PENDING', revision = revision + 1 WHERE assetId = ? AND state = 'WAITING_SOURCE'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, assetId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Compare-and-set on revision. It writes only when the stored revision still equals
   * expectedRevision and returns 0 when another writer got there first. All fifteen columns are
   * overwritten, and null arguments clear them.
   */
  public override suspend fun updateOriginalUploadIntent(
    assetId: String,
    expectedRevision: Long,
    revision: Long,
    state: String,
    attempt: Long,
    expectedCrc64: String?,
    lastError: String?,
    receiptId: String?,
    receiptOwner: String?,
    receiptIdentityDigest: String?,
    receiptObjectKey: String?,
    receiptCrc64: String?,
    receiptVerifiedBy: String?,
    receiptVerifiedAtMs: Long?,
    location: String?,
    receiptLocation: String?,
    receiptEtag: String?,
  ): Int {
    val _sql: String =
        "UPDATE original_upload_intents_v2 SET state = ?, revision = ?, attempt = ?, expectedCrc64 = ?, lastError = ?, receiptId = ?, receiptOwner = ?, receiptIdentityDigest = ?, receiptObjectKey = ?, receiptCrc64 = ?, receiptVerifiedBy = ?, receiptVerifiedAtMs = ?, location = ?, receiptLocation = ?, receiptEtag = ? WHERE assetId = ? AND revision = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, state)
        _argIndex = 2
        _stmt.bindLong(_argIndex, revision)
        _argIndex = 3
        _stmt.bindLong(_argIndex, attempt)
        _argIndex = 4
        if (expectedCrc64 == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, expectedCrc64)
        }
        _argIndex = 5
        if (lastError == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, lastError)
        }
        _argIndex = 6
        if (receiptId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, receiptId)
        }
        _argIndex = 7
        if (receiptOwner == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, receiptOwner)
        }
        _argIndex = 8
        if (receiptIdentityDigest == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, receiptIdentityDigest)
        }
        _argIndex = 9
        if (receiptObjectKey == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, receiptObjectKey)
        }
        _argIndex = 10
        if (receiptCrc64 == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, receiptCrc64)
        }
        _argIndex = 11
        if (receiptVerifiedBy == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, receiptVerifiedBy)
        }
        _argIndex = 12
        if (receiptVerifiedAtMs == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, receiptVerifiedAtMs)
        }
        _argIndex = 13
        if (location == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, location)
        }
        _argIndex = 14
        if (receiptLocation == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, receiptLocation)
        }
        _argIndex = 15
        if (receiptEtag == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, receiptEtag)
        }
        // The WHERE placeholders follow the fifteen SET values, so assetId is 16 and
        // expectedRevision is 17. Adding a SET column shifts both.
        _argIndex = 16
        _stmt.bindText(_argIndex, assetId)
        _argIndex = 17
        _stmt.bindLong(_argIndex, expectedRevision)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves SEALED to VERIFIED only. Returns 0 for any other state or an unknown asset.
   */
  public override suspend fun verifySealedAsset(assetId: String): Int {
    val _sql: String =
        "UPDATE media_assets_v2 SET state = 'VERIFIED' WHERE assetId = ? AND state = 'SEALED'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, assetId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteRecoveryCursor(cameraId: String) {
    val _sql: String = "DELETE FROM media_recovery_cursors_v2 WHERE cameraId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cameraId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun ageRecoveryCursors(prefix: String) {
    // Prefix match by comparing the first length(prefix) characters, so '%' and '_' in the prefix
    // are literal. For example, "cam" matches "cam0" and "camera" but not "xcam". An empty prefix
    // compares empty strings and so matches every row.
    val _sql: String =
        "UPDATE media_recovery_cursors_v2 SET stagedAfterOrdinal = stagedAfterOrdinal + 1 WHERE substr(cameraId, 1, length(?)) = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The prefix is bound twice because it fills both placeholders.
        _stmt.bindText(_argIndex, prefix)
        _argIndex = 2
        _stmt.bindText(_argIndex, prefix)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same prefix rule as ageRecoveryCursors. The threshold is inclusive, so atLeast = 3
   * removes cursors whose stagedAfterOrdinal is 3, 4 and above.
   */
  public override suspend fun deleteRecoveryCursors(prefix: String, atLeast: Long) {
    val _sql: String =
        "DELETE FROM media_recovery_cursors_v2 WHERE substr(cameraId, 1, length(?)) = ? AND stagedAfterOrdinal >= ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, prefix)
        _argIndex = 2
        _stmt.bindText(_argIndex, prefix)
        _argIndex = 3
        _stmt.bindLong(_argIndex, atLeast)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes whatever state the asset is in. Returns 1 when a row was removed and 0 when none
   * matched.
   */
  public override suspend fun deleteAssetByAssetId(assetId: String): Int {
    val _sql: String = "DELETE FROM media_assets_v2 WHERE assetId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, assetId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed because every column maps to String or Long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
