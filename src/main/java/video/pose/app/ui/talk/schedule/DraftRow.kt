/*
 * Holds one editable schedule row as Compose state, so edits recompose readers; toActivity turns
 * it into a ChatSchedule.Activity only when minutes parse as an integer.
 */
package video.pose.app.ui.talk.schedule

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import video.pose.app.chat.ChatSchedule

/** 编辑中的一行日程；name/minutes/type 为可观察状态。 */
class DraftRow(val key: Long, name: String, minutes: String, type: ChatSchedule.Type) {
    /**
     * Kept untrimmed; only toActivity trims it.
     */
    var name by mutableStateOf(name)
    var minutes by mutableStateOf(minutes)   // 非数字时 toActivity 返回 null
    var type by mutableStateOf(type)

    /** 分钟可解析为整数 → Activity（名字去首尾空白）；否则返回 null。 */
    fun toActivity(): ChatSchedule.Activity? =
        minutes.toIntOrNull()?.let { ChatSchedule.Activity(name.trim(), it, type) }
}
