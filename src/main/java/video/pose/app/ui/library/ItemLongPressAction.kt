/*
 * Handles a press on an item. In selection mode it toggles the key built from item.ref. Otherwise
 * it opens the sheet for item.id, so selection and the sheet identify the item differently.
 */
package video.pose.app.ui.library

import androidx.compose.runtime.MutableState
import video.pose.app.album.library.DemoItem

/** 项目的点击行为：选择模式下切换选中，否则打开操作面板 */
private class ItemLongPressAction(
    private val item: DemoItem,
    private val selecting: MutableState<Boolean>,
    private val selected: MutableState<List<String>>,
    private val sheet: MutableState<Target?>,
) : () -> Unit {
    override fun invoke() {
        if (selecting.value) toggle(selecting, selected, itemKey(item.ref)) else sheet.value = Target.Item(item.id)
    }
}
