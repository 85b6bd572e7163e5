/*
 * Stores nine captured values and hands them, in order, to clipPlayerScreenLambda264 when invoked,
 * returning its result.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import video.pose.app.album.ClipKey
import video.pose.app.album.WatchRoom

/** Hands the captured values to [clipPlayerScreenLambda264] when invoked. */
public class ClipPlayerSyncKeysAction(private val callback: (Any?) -> Any?, private val scope: CoroutineScope, private val room: WatchRoom, private val pageState: SyncPageState, private val flagState: MutableState<Boolean>, private val firstKeysState: MutableState<Set<ClipKey>>, private val secondKeysState: MutableState<Set<ClipKey>>, private val secondFlagState: MutableState<Boolean>, private val countState: MutableState<Int>) : () -> Any? {

    /**
     * Has no logic of its own. callback and the state holders are passed as the same objects, so
     * their current values apply at call time.
     */
    override fun invoke(): Any? {
        return clipPlayerScreenLambda264(callback, scope, room, pageState, flagState, firstKeysState, secondKeysState, secondFlagState, countState)
    }
}
