/*
 * A picture angle effective from a capture time; the zone defaults to the system zone when the
 * entry is created.
 */
package video.pose.app.album

import java.time.ZoneId

data class CameraPictureAngleEntry(
    val localDay: String,
    val fromRecordedAtMs: Long,
    val degrees: Float,
    val zoneId: String? = ZoneId.systemDefault().id,
)
