package video.pose.app.log

import android.util.Log
import video.pose.core.log.EventSink
import video.pose.core.log.LogEvent
import video.pose.core.log.RingBufferSink

/**
 * The real sink for the incident-log pipeline. Every event goes to:
 *
 * 1. logcat under tag "posevideo", full detail — `adb logcat -s posevideo:I` shows a live session.
 * 2. [ring] — the bounded local buffer of recent events.
 * 3. [SentryReporter], which decides what gets reported.
 * 4. [tap] — an optional observer seam.
 */
internal class AndroidEventSink(
    private val ring: RingBufferSink,
    private val tap: (LogEvent) -> Unit = {},
) : EventSink {

    // Logcat and the ring receive the event before the reporter. Only the tap is guarded, so an
    // exception from the log, ring or reporter reaches the caller.
    override fun emit(event: LogEvent) {
        Log.i(LOG_TAG, event.renderFull())
        ring.emit(event)
        SentryReporter.record(event)
        runCatching { tap(event) } // an observer must never take the logging path down with it
    }
}

/** The logcat tag used for all app events. */
const val LOG_TAG = "posevideo"
