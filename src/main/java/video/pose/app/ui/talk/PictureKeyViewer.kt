/*
 * Sets viewing to a key's first index in pictureKeys, or null if absent: with [a, b], b gives 1
 * and c gives null.
 */
package video.pose.app.ui.talk

import androidx.compose.runtime.MutableState

private class PictureKeyViewer(
    private val pictureKeys: List<String>,
    private val viewing: MutableState<Int?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setViewingPicture(
            viewing,
            pictureKeys.indexOf(it).takeIf { i -> i >= 0 })
    }
}
