/*
 * Holds drag progress as Compose state; being private, it is visible only in this file.
 */
package video.pose.app.ui.talk.schedule

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 行拖拽状态：当前被拖行的 key + 累计位移。 */
private class DragState {
    /**
     * Null means no row is being dragged.
     */
    var key by mutableStateOf<Long?>(null)
    var delta by mutableFloatStateOf(0f)
}
