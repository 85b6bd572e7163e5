/*
 * Orders voiceover rows by playedAtMs, earliest first.
 */
package video.pose.app.album

internal class PlayedAtComparator : Comparator<RunVoiceoverRow> {
  /**
   * Equal timestamps compare as 0, so a stable sort keeps their input order.
   */
  override fun compare(a: RunVoiceoverRow, b: RunVoiceoverRow): Int =
    compareValues(a.playedAtMs, b.playedAtMs)
}
