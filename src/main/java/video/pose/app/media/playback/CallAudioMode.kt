package video.pose.app.media.playback

import android.content.Context
import android.media.AudioManager
import android.os.Build
import java.util.concurrent.Executor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Whether the audio mode is a call or communication mode, tracked two ways:
 *
 * - a mode-changed CALLBACK (API 31+), registered after a first sample;
 * - explicit sampling through [sample], for devices or builds where the
 *   callback is not available.
 */
class CallAudioMode(context: Context) {
  private val audio = context.getSystemService(AudioManager::class.java)
  private val calling = MutableStateFlow(false)
  val inCall: StateFlow<Boolean> = calling

  private var listener: Any? = null

  /** Takes a sample and registers a mode-changed listener once (API 31+). */
  fun start() {
    // Sampling first means [inCall] holds the current mode even if no callback is registered or
    // the mode never changes afterwards.
    sample()
    // A repeated start keeps the one listener. Pre-S builds and a missing AudioManager rely on
    // [sample] alone.
    if (listener != null || audio == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
    val changed = AudioManager.OnModeChangedListener { mode -> calling.value = isCall(mode) }
    val executor = Executor { it.run() } // runs the callback on the thread that delivers it
    // Set only when registration succeeded, so [stop] never removes a listener that was not added.
    if (runCatching { audio?.addOnModeChangedListener(executor, changed) }.isSuccess) listener = changed
  }

  fun stop() {
    val held = listener ?: return
    // Cleared before removal, so a failing removal still leaves this stopped and [listening]
    // false.
    listener = null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      runCatching { audio?.removeOnModeChangedListener(held as AudioManager.OnModeChangedListener) }
    }
  }

  /** Point-in-time read of the audio mode. */
  fun sample() {
    // A missing or failing AudioManager reads as mode 0 (MODE_NORMAL), which is not a call mode.
    calling.value = isCall(runCatching { audio?.mode }.getOrNull() ?: 0)
  }

  /** True once [start] registered a mode-changed callback (false on pre-S builds). */
  val listening: Boolean get() = listener != null

  companion object {
    private const val MODE_CALL_SCREENING = 4
    private const val MODE_CALL_REDIRECT = 5
    private const val MODE_COMMUNICATION_REDIRECT = 6

    // Call and communication modes, including the screening and redirect modes.
    fun isCall(mode: Int): Boolean = when (mode) {
      AudioManager.MODE_IN_CALL, AudioManager.MODE_IN_COMMUNICATION, MODE_CALL_SCREENING, MODE_CALL_REDIRECT,
      MODE_COMMUNICATION_REDIRECT -> true
      else -> false
    }
  }
}

/**
 * Watch-window playback GAIN while a call is in progress.
 */
const val WATCH_IN_CALL_GAIN = 0.6f

/**
 * The single place the video player's volume is decided:
 *
 * - [sound] — the STORED toggle;
 * - [voiceover] — a voiceover silences the video;
 * - [callOrTalk] — a live call or a Push-to-Talk hold drives the video to 0
 *   without touching the toggle;
 * - [level] — the stored level, mapped by [PlayerSound.level];
 * - [gain] — a multiplier on top of the level, such as [WATCH_IN_CALL_GAIN].
 */
fun videoVolume(
  sound: Boolean,
  voiceover: Boolean,
  callOrTalk: Boolean,
  level: Float = 1f,
  gain: Float = 1f,
): Float =
  if (sound && !voiceover && !callOrTalk) PlayerSound.level(level) * gain else 0f

/**
 * Whether a call or talk silences the video. In a live watch window a call does
 * not mute; the video is ducked instead.
 */
fun callMutesVideo(inCall: Boolean, talk: Boolean, liveWatch: Boolean): Boolean =
  talk || (inCall && !liveWatch)

/**
 * The video's audio GAIN while a call runs: live watch windows duck to
 * [WATCH_IN_CALL_GAIN] rather than muting.
 */
fun callWatchGain(inCall: Boolean, liveWatch: Boolean): Float =
  if (inCall && liveWatch) WATCH_IN_CALL_GAIN else 1f
