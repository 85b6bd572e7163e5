package video.pose.app.ui.summary

import video.pose.app.ui.AppLanguage
import video.pose.app.ui.t

/** Texts of the summary page's centered states. */
internal object SummaryStrings {
    /** False only in Chinese, which has its own wording for the short labels. */
    val read: Boolean get() = AppLanguage.lang != "zh-Hans"
    val deferredPlaceholder: String get() = t("Will be generated later", "稍后自动生成")
    val noSummary: String get() = t("No summary for this day", "这一天还没有总结")
    val reconnect: String get() = t("Reconnect", "重新连接")
    val retry: String get() = t("Retry", "重试")
}

/** Why a day could not be fetched. */
sealed interface DayFetchError {
    data object Reauth : DayFetchError
    data object Forbidden : DayFetchError
    data object Offline : DayFetchError
    data object Superseded : DayFetchError
    data object SummarizerUnavailable : DayFetchError
    data object DecodeFailure : DayFetchError
    data object Cancelled : DayFetchError
}
