package video.pose.app.ui.talk.schedule

/** 待创建的开播意图：模板 + 起点（ms）。 */
data class ScheduleCreateDraft(val templateId: String, val startMs: Long)
