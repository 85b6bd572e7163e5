/*
 * Packages a call to takeTarget as a () -> Unit object. It holds the frame callback, the coroutine
 * scope, the nullable watch room, the sync page state and five MutableState holders, and forwards
 * all of them on each invoke.
 */
package video.pose.app.ui.album

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import kotlinx.coroutines.CoroutineScope
import java.io.File
import video.pose.app.album.WatchRoom

/** Named [() -> Unit] that forwards to [takeTarget]. */
internal class TakeTargetAction(
    private val onTargetFrame: (Bitmap) -> Unit,
    private val scope: CoroutineScope,
    private val watch: WatchRoom?,
    private val syncPage: SyncPageState,
    private val player: MutableState<Player?>,
    private val currentFiles: MutableState<List<File>?>,
    private val targetBusy: MutableState<Boolean>,
    private val fenced: MutableState<Boolean>,
    private val targetNotice: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // targetBusy, fenced and targetNotice are passed as holders rather than values, so any
        // write takeTarget makes to them is seen by whatever reads those states.
        takeTarget(onTargetFrame, scope, watch, syncPage, player, currentFiles, targetBusy, fenced, targetNotice)
    }
}
