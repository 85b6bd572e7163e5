/*
 * Binds itemTap and one item into a no-argument function that passes that item on.
 */
package video.pose.app.ui.library

import video.pose.app.album.library.DemoItem

/** 点击 [item] 时调用 [itemTap] */
private class PlayItemAction(
    private val itemTap: (DemoItem) -> Unit,
    private val item: DemoItem,
) : () -> Unit {
    override fun invoke() = itemTap(item)
}
