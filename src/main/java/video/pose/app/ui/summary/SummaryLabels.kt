package video.pose.app.ui.summary

import video.pose.app.summary.DaySummaryLink
import video.pose.app.ui.t

/**
 * What a day summary can show beside the digest itself. Every label answers null when there is
 * no answer.
 */
interface SummaryLabels {
    /** Shown when no group is selected. */
    val headingNoGroup: String get() = t("Pick a group to see its summaries", "选择一个群组查看总结")

    /** The title of a run; null when unknown. */
    fun runTitle(link: DaySummaryLink.Run): String? = null

    /** The creator of a run's voiceover; null when unknown. */
    fun voiceoverCreator(link: DaySummaryLink.Run): String? = null

    /**
     * The title of a demo; null when unknown. Like every label here, it answers null unless an
     * implementation overrides it.
     */
    fun demoTitle(link: DaySummaryLink.Demo): String? = null

    /** Who sent a message and whether a voice came with it; null when unknown. */
    fun message(link: DaySummaryLink.Message): SummaryMessageLabel? = null
}
