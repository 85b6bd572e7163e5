package video.pose.app.summary

import java.time.ZoneId

/** One page of day summaries: the enabled flag, that page's items, the continuation cursor
 * (`null` = last page), and the optional home zone. */
data class DaySummaryList(val enabled: Boolean, val items: List<DaySummaryListItem>, val next: Long?, val homeZone: ZoneId? = null)
