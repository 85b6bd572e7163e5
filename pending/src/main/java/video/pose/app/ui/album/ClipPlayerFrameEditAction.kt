/*
 * Stores thirty-one captured values and, when invoked, passes them in declaration order to
 * clipPlayerScreenLambda270, returning that function's result. Most fields are Compose state
 * holders, so the lambda reads and writes live state at call time. flag is a plain Boolean fixed
 * at construction, so a different value needs a new instance. zooms is an array reference, so
 * element changes made elsewhere are visible to the lambda.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import video.pose.app.album.AlbumClips
import video.pose.app.album.AlbumReadKey
import video.pose.app.album.WatchRoom
import video.pose.app.ui.album.player.ClipTrimsFrameStore
import video.pose.app.ui.album.player.FrameUndo
import video.pose.app.ui.album.player.PendingZoom

/** Hands the captured values to [clipPlayerScreenLambda270] when invoked. */
public class ClipPlayerFrameEditAction(private val firstState: State<*>, private val scope: CoroutineScope, private val undo: FrameUndo, private val frameStore: ClipTrimsFrameStore, private val zooms: Array<PendingZoom>, private val firstMutableState: MutableState<*>, private val intState: MutableIntState, private val flag: Boolean, private val secondMutableState: MutableState<*>, private val thirdMutableState: MutableState<*>, private val fourthMutableState: MutableState<*>, private val fifthMutableState: MutableState<*>, private val sixthMutableState: MutableState<*>, private val room: WatchRoom, private val readKey: AlbumReadKey, private val seventhMutableState: MutableState<*>, private val eighthMutableState: MutableState<*>, private val ninthMutableState: MutableState<*>, private val secondState: State<*>, private val tenthMutableState: MutableState<*>, private val eleventhMutableState: MutableState<*>, private val twelfthMutableState: MutableState<*>, private val thirteenthMutableState: MutableState<*>, private val fourteenthMutableState: MutableState<*>, private val fifteenthMutableState: MutableState<*>, private val sixteenthMutableState: MutableState<*>, private val thirdState: State<*>, private val fourthState: State<*>, private val seventeenthMutableState: MutableState<*>, private val eighteenthMutableState: MutableState<*>, private val clips: AlbumClips) : () -> Any? {

    /**
     * The return type is Any?, so callers that only need the side effect can ignore the value.
     */
    override fun invoke(): Any? {
        // The numbered state names carry no meaning of their own. Only their position in this
        // argument list ties each one to a parameter of clipPlayerScreenLambda270, so reordering
        // fields silently swaps states.
        return clipPlayerScreenLambda270(firstState, scope, undo, frameStore, zooms, firstMutableState, intState, flag, secondMutableState, thirdMutableState, fourthMutableState, fifthMutableState, sixthMutableState, room, readKey, seventhMutableState, eighthMutableState, ninthMutableState, secondState, tenthMutableState, eleventhMutableState, twelfthMutableState, thirteenthMutableState, fourteenthMutableState, fifteenthMutableState, sixteenthMutableState, thirdState, fourthState, seventeenthMutableState, eighteenthMutableState, clips)
    }
}
