/*
 * One stream's slice of a demo: a video track with its parts, an optional audio track with its own
 * parts list, and two timing values.
 */
package video.pose.app.album.demos

import video.pose.core.media.ReplayPart
import video.pose.core.media.ReplayTrack

class DemoStreamSegment(
    val streamId: String,
    val video: ReplayTrack,
    val videoParts: List<ReplayPart>,
    val audio: ReplayTrack?,
    val audioParts: List<ReplayPart>,
    val startTicks: Long,
    val presentedUs: Long,
)
