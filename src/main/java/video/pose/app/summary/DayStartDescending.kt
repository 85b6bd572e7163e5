/*
 * Orders day summary items newest first by comparing dayStartMs in reverse.
 */
package video.pose.app.summary

internal class DayStartDescending : Comparator<DaySummaryListItem> {
  override fun compare(a: DaySummaryListItem, b: DaySummaryListItem) = compareValues(b.dayStartMs, a.dayStartMs)
}
