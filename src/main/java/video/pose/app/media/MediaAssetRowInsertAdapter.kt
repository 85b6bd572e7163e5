/*
 * Writes one MediaAssetRow into media_assets_v2 with INSERT OR ABORT, so a row that breaks a key
 * or constraint makes the statement fail with an exception rather than overwrite or skip.
 * createQuery lists eighteen columns and bind fills placeholders 1 to 18 in that order, so the two
 * must change together. Nullable sequence, tick and sample-time fields go in as SQL NULL when
 * absent.
 */
package video.pose.app.media

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class MediaAssetRowInsertAdapter : EntityInsertAdapter<MediaAssetRow>() {
  /**
   * The first placeholder is wrapped in nullif(?, 0). A captureOrdinal of 0 is stored as NULL,
   * which leaves the value to the column's own key or default handling, while any other value,
   * e.g. 7, is stored as 7.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `media_assets_v2` (`captureOrdinal`,`assetId`,`streamId`,`trackId`,`kind`,`segmentSequence`,`partSequence`,`independent`,`dependencyStartPart`,`decodeStartTicks`,`durationTicks`,`firstSampleElapsedUs`,`lastSampleElapsedUs`,`relativePath`,`sizeBytes`,`sha256Hex`,`state`,`sealedElapsedMs`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: MediaAssetRow) {
    statement.bindLong(1, entity.captureOrdinal)
    statement.bindText(2, entity.assetId)
    statement.bindText(3, entity.streamId)
    // trackId is widened to Long because bindLong takes only Long values.
    statement.bindLong(4, entity.trackId.toLong())
    statement.bindText(5, entity.kind)
    val _tmpSegmentSequence: Long? = entity.segmentSequence
    if (_tmpSegmentSequence == null) {
      statement.bindNull(6)
    } else {
      statement.bindLong(6, _tmpSegmentSequence)
    }
    val _tmpPartSequence: Long? = entity.partSequence
    if (_tmpPartSequence == null) {
      statement.bindNull(7)
    } else {
      statement.bindLong(7, _tmpPartSequence)
    }
    // independent is stored as an integer: true becomes 1 and false becomes 0.
    statement.bindLong(8, if (entity.independent) 1L else 0L)
    val _tmpDependencyStartPart: Long? = entity.dependencyStartPart
    if (_tmpDependencyStartPart == null) {
      statement.bindNull(9)
    } else {
      statement.bindLong(9, _tmpDependencyStartPart)
    }
    val _tmpDecodeStartTicks: Long? = entity.decodeStartTicks
    if (_tmpDecodeStartTicks == null) {
      statement.bindNull(10)
    } else {
      statement.bindLong(10, _tmpDecodeStartTicks)
    }
    val _tmpDurationTicks: Long? = entity.durationTicks
    if (_tmpDurationTicks == null) {
      statement.bindNull(11)
    } else {
      statement.bindLong(11, _tmpDurationTicks)
    }
    val _tmpFirstSampleElapsedUs: Long? = entity.firstSampleElapsedUs
    if (_tmpFirstSampleElapsedUs == null) {
      statement.bindNull(12)
    } else {
      statement.bindLong(12, _tmpFirstSampleElapsedUs)
    }
    val _tmpLastSampleElapsedUs: Long? = entity.lastSampleElapsedUs
    if (_tmpLastSampleElapsedUs == null) {
      statement.bindNull(13)
    } else {
      statement.bindLong(13, _tmpLastSampleElapsedUs)
    }
    statement.bindText(14, entity.relativePath)
    statement.bindLong(15, entity.sizeBytes)
    statement.bindText(16, entity.sha256Hex)
    statement.bindText(17, entity.state)
    statement.bindLong(18, entity.sealedElapsedMs)
  }
}
