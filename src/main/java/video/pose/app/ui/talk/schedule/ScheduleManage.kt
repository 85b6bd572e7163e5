package video.pose.app.ui.talk.schedule

/** Manage actions for a schedule: edit its start time or cancel it. */
class ScheduleManage(val onEditStart: () -> Unit, val onCancel: () -> Unit)
