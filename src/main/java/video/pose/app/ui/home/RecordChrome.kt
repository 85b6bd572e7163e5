/*
 * Holds one Compose-observable flag that starts false, so readers recompose whenever fullScreen
 * changes.
 */
package video.pose.app.ui.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 录制界面是否全屏显示。 */
class RecordChrome {
    var fullScreen by mutableStateOf(false)
}
