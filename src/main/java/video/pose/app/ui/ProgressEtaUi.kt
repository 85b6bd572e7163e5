package video.pose.app.ui

import android.os.SystemClock
import androidx.compose.runtime.Composable
import java.util.LinkedHashMap

// Process-wide ETA fits, one per caller key. When MAX_ETAS are held, the oldest
// entry is evicted; an evicted key simply restarts its fit.

private const val MAX_ETAS = 64
private val etas = LinkedHashMap<String, Entry>()

/** The caller's reading after recording this frame's percent — only a CHANGED
 *  percent feeds the fit. */
@Composable
fun rememberEtaReading(key: String?, percent: Int?): ProgressEta.Reading {
    if (key == null || percent == null) return ProgressEta.Reading.None
    val now = SystemClock.elapsedRealtime()
    // The map is process-wide, so every access goes through its lock.
    return synchronized(etas) {
        val entry = etas.getOrPut(key) {
            Entry().also {
                // Runs before the new key is inserted. Without access ordering, the evicted key is
                // the oldest inserted, not the least recently read.
                if (etas.size >= MAX_ETAS) etas.remove(etas.keys.first())
            }
        }
        // A recomposition with the same percent adds no sample, but reading with the current time
        // still lets a stall show.
        if (entry.percent != percent) {
            entry.eta.push(now, percent)
            entry.percent = percent
        }
        entry.eta.read(now, percent)
    }
}

/** " · ~N min", or the stall wording when counting has frozen past any known
 *  frozen stretch; empty when there is no reading. */
fun etaSuffix(reading: ProgressEta.Reading): String = when (reading) {
    ProgressEta.Reading.None -> ""
    ProgressEta.Reading.Stalled -> " · ${t("Waiting…", "等待中…")}"
    is ProgressEta.Reading.Eta -> " · ${ProgressEta.words(reading.seconds)}"
}
