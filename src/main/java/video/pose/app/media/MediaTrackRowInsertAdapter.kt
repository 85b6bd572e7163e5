/*
 * Inserts one MediaTrackRow into media_tracks_v2 with INSERT OR ABORT, so a conflicting row fails
 * with an exception. bind sets all seven placeholders in createQuery's column order, and none of
 * them is nullable here.
 */
package video.pose.app.media

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class MediaTrackRowInsertAdapter : EntityInsertAdapter<MediaTrackRow>() {
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `media_tracks_v2` (`streamId`,`trackId`,`kind`,`codecs`,`timescale`,`initAssetId`,`payloadJson`) VALUES (?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: MediaTrackRow) {
    statement.bindText(1, entity.streamId)
    // trackId is widened to Long for bindLong.
    statement.bindLong(2, entity.trackId.toLong())
    statement.bindText(3, entity.kind)
    statement.bindText(4, entity.codecs)
    statement.bindLong(5, entity.timescale)
    statement.bindText(6, entity.initAssetId)
    statement.bindText(7, entity.payloadJson)
  }
}
