/*
 * Holds a take's key, rider, playing camera and clip, together with a scope and a notice state,
 * and hands them all to copyToDemos on each invoke.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import video.pose.app.album.Clip
import video.pose.app.album.ClipKey

/** Named [() -> Unit] that copies the open take to the demos. */
internal class CopyToDemosAction(
    private val onCopyToDemos: (suspend (ClipKey, String, String, String) -> String?)?,
    private val key: ClipKey,
    private val markRider: String,
    private val playingCamera: String?,
    private val clip: Clip?,
    private val scope: CoroutineScope,
    private val reviewNotice: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // onCopyToDemos is nullable and is forwarded unchanged, so copyToDemos receives null
        // whenever no copy callback was supplied.
        copyToDemos(onCopyToDemos, key, markRider, playingCamera, clip, scope, reviewNotice)
    }
}
