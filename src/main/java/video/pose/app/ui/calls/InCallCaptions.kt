package video.pose.app.ui.calls

import video.pose.app.calls.CaptionLine
import video.pose.app.calls.CaptionMode
import video.pose.app.calls.TranscriptEntry

/** The captions controls, gathered like InCallActions. [on] turns on the live-caption area; [mode] is the display preference; [status], [lines], [activityAt], and
 *  [activityStatus] drive the caption area. */
class InCallCaptions(
  val on: Boolean,
  val status: String,
  val lines: List<CaptionLine>,
  val onToggle: (Boolean) -> Unit,
  val onCycleMode: () -> Unit,
  /** Display preference. */
  val mode: CaptionMode = CaptionMode.ORIGINAL,
  val onMode: (CaptionMode) -> Unit = {},
  /** Whether accurate transcript capture is on; required for [transcriptAvailable]. */
  val accurate: Boolean = false,
  /** The call transcript's entries. */
  val entries: List<TranscriptEntry> = emptyList(),
  /** The host's own call language — identifies "my speech" in the transcript. */
  val mine: String = "en",
  /** Time in milliseconds of the last caption activity; compared against the current time by [showArea]. */
  val activityAt: Long = 0L,
  /** Caption-specific activity status. */
  val activityStatus: String = "",
) {
  /** True while captions are on and the caption area is live at the current time. */
  val showArea: Boolean
    get() = on && captionsLive(status, activityAt, activityStatus, System.currentTimeMillis())

  /** True when captions are on, accurate capture is on, and the status is starting, live or unavailable. */
  val transcriptAvailable: Boolean
    get() = on && accurate && (status == "starting" || status == "live" || status == "unavailable")
}
