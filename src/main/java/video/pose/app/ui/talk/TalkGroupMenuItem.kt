package video.pose.app.ui.talk

import androidx.compose.ui.graphics.vector.ImageVector

/** 群選單一項的內容，交 Compose 渲染。 */
data class TalkGroupMenuItem(
    val label: String,
    /** 項目圖示。 */
    val icon: ImageVector,
    val destructive: Boolean = false,
    val enabled: Boolean = true,
    /** 可切換項的勾選狀態。 */
    val checked: Boolean = false,
    /** true＝分隔線項目。 */
    val divider: Boolean = false,
    val run: () -> Unit,
)
