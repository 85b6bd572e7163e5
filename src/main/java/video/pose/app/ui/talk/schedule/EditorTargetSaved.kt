package video.pose.app.ui.talk.schedule

import video.pose.app.chat.ChatSchedule

/** 保存后回传的结果：可空的 baseId、名字与活动列表。 */
data class EditorTargetSaved(val baseId: String?, val name: String, val activities: List<ChatSchedule.Activity>)
