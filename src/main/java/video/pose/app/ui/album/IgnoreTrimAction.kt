/*
 * A suspending callback that tells the clip trims store to ignore one trim key, then clears the
 * chosen range so that no range stays selected.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import video.pose.app.album.ClipTrims
import video.pose.app.album.TrimKey
import video.pose.app.album.TrimRange

/** Ignores the trim and clears the chosen range. */
internal class IgnoreTrimAction(
    private val trims: ClipTrims,
    private val trimKey: TrimKey,
    private val chosen: MutableState<TrimRange?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        trims.ignore(trimKey)
        chosen.value = null
    }
}
