/*
 * Pairs a replay track with a read-only copy of its parts list.
 */
package video.pose.core.media

import java.util.Collections

internal class IndexedPlaybackTrack(
    val track: ReplayTrack,
    parts: List<ReplayPart>,
) {
    val parts: List<ReplayPart> = Collections.unmodifiableList(ArrayList(parts))
}
