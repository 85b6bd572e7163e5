/*
 * Writes a RunVoiceoverRow into run_voiceovers_v1 with INSERT OR REPLACE, so a row with the same
 * key is swapped out whole. createQuery names 33 columns, and bind fills placeholders 1 to 33 in
 * that same order, so both must change together. Nullable properties bind SQL NULL. Booleans are
 * stored as 1 or 0, and Int counters are widened to Long.
 */
package video.pose.app.album

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class RunVoiceoverRowInsertAdapter : EntityInsertAdapter<RunVoiceoverRow>() {
  /**
   * Placeholder positions are 1-based and follow this column list; for example, `state` is the
   * eighth column and is bound at index 8.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `run_voiceovers_v1` (`owner`,`riderId`,`sessionId`,`runId`,`id`,`creator`,`cameraId`,`state`,`interrupted`,`truncatedMs`,`durationMs`,`audioBytes`,`audioSha256`,`audioStem`,`timeline`,`deleted`,`seq`,`dirty`,`sentAtMs`,`retryAtMs`,`failed`,`partsDone`,`createdAtMs`,`playedAtMs`,`faceJson`,`principalAccount`,`principalVersion`,`facePartsDone`,`faceFetchedAtMs`,`faceOmitted`,`caption`,`captionRevision`,`presentationKind`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: RunVoiceoverRow) {
    statement.bindText(1, entity.owner)
    statement.bindText(2, entity.riderId)
    statement.bindText(3, entity.sessionId)
    statement.bindText(4, entity.runId)
    statement.bindText(5, entity.id)
    statement.bindText(6, entity.creator)
    statement.bindText(7, entity.cameraId)
    statement.bindText(8, entity.state)
    // Each nullable column checks for null and calls bindNull, since bindText and bindLong take
    // non-null values.
    val _tmpInterrupted: String? = entity.interrupted
    if (_tmpInterrupted == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpInterrupted)
    }
    val _tmpTruncatedMs: Long? = entity.truncatedMs
    if (_tmpTruncatedMs == null) {
      statement.bindNull(10)
    } else {
      statement.bindLong(10, _tmpTruncatedMs)
    }
    statement.bindLong(11, entity.durationMs)
    statement.bindLong(12, entity.audioBytes)
    statement.bindText(13, entity.audioSha256)
    statement.bindText(14, entity.audioStem)
    val _tmpTimeline: String? = entity.timeline
    if (_tmpTimeline == null) {
      statement.bindNull(15)
    } else {
      statement.bindText(15, _tmpTimeline)
    }
    // deleted is stored as 1 or 0; the DAO's delete query sets it to 1 and ofRun keeps only 0.
    val _tmp: Int = if (entity.deleted) 1 else 0
    statement.bindLong(16, _tmp.toLong())
    statement.bindLong(17, entity.seq)
    // The DAO's dirty and drafts queries both match dirty = 1.
    val _tmp_1: Int = if (entity.dirty) 1 else 0
    statement.bindLong(18, _tmp_1.toLong())
    val _tmpSentAtMs: Long? = entity.sentAtMs
    if (_tmpSentAtMs == null) {
      statement.bindNull(19)
    } else {
      statement.bindLong(19, _tmpSentAtMs)
    }
    // The DAO's dirty query compares retryAtMs against now, so 0 makes the row due on the next
    // pass.
    statement.bindLong(20, entity.retryAtMs)
    val _tmp_2: Int = if (entity.failed) 1 else 0
    statement.bindLong(21, _tmp_2.toLong())
    // SQLite integers are 64-bit, so the Int count is widened rather than bound as a smaller type.
    statement.bindLong(22, entity.partsDone.toLong())
    statement.bindLong(23, entity.createdAtMs)
    statement.bindLong(24, entity.playedAtMs)
    val _tmpFaceJson: String? = entity.faceJson
    if (_tmpFaceJson == null) {
      statement.bindNull(25)
    } else {
      statement.bindText(25, _tmpFaceJson)
    }
    val _tmpPrincipalAccount: String? = entity.principalAccount
    if (_tmpPrincipalAccount == null) {
      statement.bindNull(26)
    } else {
      statement.bindText(26, _tmpPrincipalAccount)
    }
    // principalVersion is a plain Long, while principalAccount above may be NULL.
    statement.bindLong(27, entity.principalVersion)
    statement.bindLong(28, entity.facePartsDone.toLong())
    statement.bindLong(29, entity.faceFetchedAtMs)
    val _tmp_3: Int = if (entity.faceOmitted) 1 else 0
    statement.bindLong(30, _tmp_3.toLong())
    // caption is always bound as text, never NULL.
    statement.bindText(31, entity.caption)
    statement.bindLong(32, entity.captionRevision)
    // presentationKind fills the last placeholder, 33, which matches the column count in
    // createQuery.
    val _tmpPresentationKind: String? = entity.presentationKind
    if (_tmpPresentationKind == null) {
      statement.bindNull(33)
    } else {
      statement.bindText(33, _tmpPresentationKind)
    }
  }
}
