/*
 * Room entity for media_recovery_cursors_v2, holding one stagedAfterOrdinal per cameraId, which is
 * the primary key.
 */
package video.pose.app.media

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "media_recovery_cursors_v2")
public data class MediaRecoveryCursorRow(
    @PrimaryKey val cameraId: String,
    val stagedAfterOrdinal: Long,
)
