package video.pose.app.ui.home

/** 录制键当前对应的动作。 */
enum class RecordAction { NONE, REC, CANCEL, STOP, STOP_AGAIN, CLEAR }
