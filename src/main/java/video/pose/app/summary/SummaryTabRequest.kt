package video.pose.app.summary

/** タブへの切替要求。id が違えば同じ target でも別の要求になる。 */
data class SummaryTabRequest(val target: SummaryTabTarget, val id: Long)
