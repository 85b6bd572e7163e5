package video.pose.app.ui.album

import java.time.LocalDate
import video.pose.app.album.Clip

/** 日ごとのレビュー行。 */
data class ReviewDay(
  val day: LocalDate?,
  val entries: List<ReviewEntry>,
) {
  /** Run の Clip だけを取り出す。 */
  val clips: List<Clip> get() = entries.mapNotNull { (it as? ReviewEntry.Run)?.clip }
}
