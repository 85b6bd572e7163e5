/*
 * Suspends until a review frame is shown, no seek is in flight and a player exists, then returns
 * that snapshot of all three states.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.media3.common.Player
import kotlinx.coroutines.flow.first

internal suspend fun awaitPlayerSettled(
    frame: MutableState<ReviewFrame?>,
    seeking: MutableState<Boolean>,
    player: MutableState<Player?>
): Triple<ReviewFrame?, Boolean, Player?> {
    // snapshotFlow re-reads the three states on each change, and first stops collecting at the
    // first match.
    return snapshotFlow {
        Triple(
            frame.value,
            seeking.value,
            player.value
        )
    }.first { (shown, flying, owned) ->
        shown != null && !flying && owned != null
    }
}
