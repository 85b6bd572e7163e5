package video.pose.app.ui.media

import android.os.SystemClock
import android.util.Log
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Cold-start timings for the media stream, logged under logcat tag
 * `PoseMediaTiming`. Three measurements:
 *
 * 1. first-visible-clip — once per [entered], fires on the first non-empty
 *    frame after it.
 * 2. `clipsFirstPublish` — once-only mark relative to process start.
 * 3. steps — once-only named init stages ([step]), relative to process start.
 */
internal object MediaTiming {
  const val TAG = "PoseMediaTiming"
  @Volatile private var enteredAt = 0L
  /**
   * Starts true so frame() reports nothing until entered() has armed it once.
   */
  @Volatile private var logged = true

  /** A fresh entry into the media section — re-arms the measurement so the
   * reported latency is this entry's, not a stale earlier one. */
  fun entered(now: Long = SystemClock.elapsedRealtime()): Long {
    enteredAt = now
    logged = false
    return now
  }

  /**
   * Observed every composition, so keep it trivially cheap: a few compares per
   * frame. The first frame with any visible clip after [entered] stops the
   * measurement and emits one logcat row. Returns the latency when it just
   * fired (else null).
   */
  fun frame(visibleClips: Int, now: Long = SystemClock.elapsedRealtime(),
            sink: (String) -> Unit = { Log.i(TAG, it) }): Long? {
    // A zero enteredAt or a zero or negative clip count never fires.
    if (logged || visibleClips < 1 || enteredAt == 0L) return null
    logged = true
    // For example, entered at 1000 with the first clip frame at 1350 logs firstClipMs=350.
    val ms = now - enteredAt
    sink("firstClipMs=$ms")
    return ms
  }

  private val publishLogged = AtomicBoolean(false)

  /**
   * The first clips publish in the app (see [step]). Logs to logcat only,
   * once per process.
   */
  fun clipsFirstPublish() {
    // Only the first caller across all threads wins the swap and logs.
    if (!publishLogged.compareAndSet(false, true)) return
    // Any failure while reading the clock or logging is dropped so timing never breaks the caller.
    runCatching {
      Log.i(TAG, "step=clipsFirstPublish sinceProcessStartMs=${SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime()}")
    }
  }

  private val stepsLogged = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

  /** First time [name] is reached (logcat tag `PoseMediaTiming`): milliseconds
   * since process start, for per-step init-cost tracking. */
  fun step(name: String, sinceStartMs: () -> Long = {
    SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime() },
           sink: (String) -> Unit = { Log.i(TAG, it) }) {
    // A name already in the set returns false, so each name logs once per process, even under
    // concurrent calls.
    if (!stepsLogged.add(name)) return
    // A throwing sink or clock is swallowed, and the name still counts as logged.
    runCatching { sink("step=$name sinceProcessStartMs=${sinceStartMs()}") }
  }
}
