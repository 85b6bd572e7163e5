package video.pose.app.ui.media

import video.pose.app.ui.t

/** Dialog words of the media tab's date range picker. */
internal object Strings {
    fun Custom(): String = t("Custom", "自定义")
    fun Confirm(): String = t("Confirm", "确定")
    fun Cancel(): String = t("Cancel", "取消")
}
