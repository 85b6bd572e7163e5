/*
 * Binds one clip's key, store, reviews and status holders to saveInfo, so a form can submit just
 * the edited name, description and link.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import video.pose.app.album.AlbumClips
import video.pose.app.album.ClipKey
import video.pose.app.album.ClipReviews

/** Saves a clip's edited name, description and link. */
internal class SaveInfoHandler(
    private val key: ClipKey,
    private val source: AlbumClips,
    private val onRename: (ClipKey, String) -> Unit,
    private val reviews: ClipReviews,
    private val info: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val reviewBusy: MutableState<Boolean>,
    private val reviewError: MutableState<String?>,
    private val reviewNotice: MutableState<String?>,
) : (String, String, LinkEdit) -> Unit {
    override fun invoke(name: String, desc: String, link: LinkEdit) {
        // The three user values follow the captured state, in name, desc, link order. Because name
        // and desc are both String, swapping them compiles silently.
        saveInfo(
            key,
            source,
            onRename,
            reviews,
            info,
            scope,
            reviewBusy,
            reviewError,
            reviewNotice,
            name,
            desc,
            link
        )
    }
}
