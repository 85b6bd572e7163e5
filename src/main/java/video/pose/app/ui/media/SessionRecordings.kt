package video.pose.app.ui.media

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import video.pose.app.album.Clip
import video.pose.app.ui.AppLanguage
import video.pose.app.ui.album.CallRunEntry
import video.pose.app.ui.t

/** Which recordings fall inside a session window, and its label. */
internal object SessionRecordings {

  /** Visible library clips whose start a session window contains. */
  fun clips(clips: List<Clip>, window: SessionWindow): List<Clip> =
    clips.filter { !it.hidden && window.contains(it.startedWallEpochMs) }

  /** Call recordings a session window contains. */
  fun calls(entries: List<CallRunEntry>, window: SessionWindow): List<CallRunEntry> =
    entries.filter { window.contains(it.ms) }

  /** How many recordings a session window contains, calls included.
   *
   * @param[clips] the library clips.
   * @param[calls] the call recordings.
   * @param[window] the session window */
  fun count(clips: List<Clip>, calls: List<CallRunEntry>, window: SessionWindow): Int =
    clips(clips, window).size + calls(calls, window).size

  /** "Session · 09:41–10:52": the window's start and end as short times in
   * [zone], formatted for the app's locale. */
  fun label(window: SessionWindow, zone: ZoneId = ZoneId.systemDefault()): String {
    // The time shows no date, so a window that crosses midnight shows only the two clock times.
    val fmt = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
      .withLocale(AppLanguage.locale).withZone(zone)
    // endMs is shown as is even though contains excludes it; the digits and AM/PM follow the
    // locale.
    val range = fmt.format(Instant.ofEpochMilli(window.startMs)) + "–" +
      fmt.format(Instant.ofEpochMilli(window.endMs))
    // Picks the English or Chinese template and fills {range} into it.
    return t("Session · {range}", "训练 · {range}", "range" to range)
  }
}
