package video.pose.app.album.imports

import android.content.Context
import android.content.SharedPreferences
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The overall import progress %, combining a rough time model (how a phase's
 * finish time is estimated) with the phase's measured progress (how far in it is).
 *
 * Each phase gets a size-derived time estimate rather than a shared weight.
 * Progress inside a phase comes from the phase's own signal; when the signal is
 * too early to measure a rate, the time estimate stands in for it.
 */
object ImportOverall {

    /** Label of the substage shown with the progress; [Label.Companion.of] parses the wire value. */
    enum class Label {
        UPLOADING, DOWNLOADING, PROCESSING;

        companion object {
            fun of(wire: String?): Label? = when (wire) {
                "uploading" -> UPLOADING
                "downloading" -> DOWNLOADING
                "processing" -> PROCESSING
                else -> null
            }
        }
    }

    /** Don't trust a measured rate over less than this much observed elapsed (a noisy sample). */
    private const val LIVE_MIN_SEC = 10.0

    /** Ignore an elapsed-time rate built on less than this much measured progress (positional noise). */
    private const val LIVE_MIN_FRAC = 0.03

    // Process-wide tracker.
    internal var shared = Tracker()

    /**
     * The estimator's output. [live] is true only when the current phase rests on
     * a measured rate.
     */
    data class Result(val pct: Int, val remainingSec: Int, val label: Label, val live: Boolean, val currentFixed: Boolean)

    /** What is displayed for one import: the sticky %, its label and an optional ETA. */
    data class Shown(val pct: Int, val label: Label, val etaSec: Int?)

    /**
     * One phase for the local import pipeline, fed to [overall].
     * [label] is the phase's substage. [estSec] is its rough finish-time
     * estimate, [frac] its measured progress in [0,1], [elapsedSec] how long
     * it has been live. [fixed] marks a constant-cost phase.
     */
    data class Phase(
        val key: String,
        val label: Label,
        val estSec: Double,
        val frac: Double,
        val elapsedSec: Double,
        val done: Boolean,
        val fixed: Boolean = false,
    )

    /**
     * The overall progress % - a time-based blend of the whole pipeline. Each
     * phase's time = its estimate from a size-dependent rough model (at least 1 s),
     * except once that phase is demonstrably live, when it is replaced by its
     * observed time (elapsed / measured progress). The overall % is the fraction
     * of the whole pipeline's time spent done, capped at 99 until every phase is
     * done; the ETA is the time left of all unfinished phases.
     */
    fun overall(phases: List<Phase>): Result {
        var totalSec = 0.0
        var doneSec = 0.0
        var remaining = 0.0
        // With every phase done, the label is the last phase's; with no phases it is PROCESSING.
        var current = phases.lastOrNull()?.label ?: Label.PROCESSING
        var sawCurrent = false
        var currentLive = false
        var currentFixed = false
        for (p in phases) {
            val est = max(1.0, p.estSec)
            // Trust a live-measured rate only once it's demonstrably real: elapsed
            // has passed the minimum window AND measured progress has
            // advanced - else fall back to the size model.
            val live = !p.done && p.frac >= LIVE_MIN_FRAC && p.elapsedSec >= LIVE_MIN_SEC
            // A live phase's time is elapsed / frac, e.g. 20 s at 0.25 gives 80 s; it never drops
            // below the elapsed time already spent.
            val t = if (live) max(p.elapsedSec / p.frac, p.elapsedSec) else est
            totalSec += t
            if (p.done) {
                doneSec += t
            } else {
                // Clamped here even though localFrac already keeps [0,1], since [overall] takes
                // any phase list.
                val f = p.frac.coerceIn(0.0, 1.0)
                doneSec += f * t
                remaining += (1 - f) * t
                // The first unfinished phase is the current one and supplies the label and the
                // live and fixed flags.
                if (!sawCurrent) {
                    current = p.label
                    currentLive = live
                    currentFixed = p.fixed
                    sawCurrent = true
                }
            }
        }
        val allDone = phases.all { it.done }
        // totalSec is never zero: every phase contributes at least 1 s (a live one at least 10 s).
        // An empty list counts as all done and shows 100.
        val pct = if (allDone) 100 else min(99, floor(100 * doneSec / totalSec).toInt())
        // All done = eta 0. Otherwise the rounded time left of all unfinished phases.
        val eta = if (allDone) 0 else remaining.roundToInt()
        return Result(pct, eta, current, currentLive, currentFixed)
    }

    /** Never lower a previous percentage; a missing previous value counts as 0. */
    fun clamp(prevPct: Int?, pct: Int): Int = max(prevPct ?: 0, pct)

    /** Ceil seconds to a whole minute count; 0 -> 0. */
    fun minutes(sec: Int): Int = Math.ceil(sec / 60.0).toInt()

    // Measured progress of the current local stage in [0,1]; stages without a signal report 0.
    private fun localFrac(f: LocalFacts): Double = when (f.stage) {
        ImportStage.PREPARING, ImportStage.TRANSCODING -> f.percent.coerceIn(0, 100) / 100.0
        ImportStage.UPLOADING ->
            if (f.totalAssets > 0) f.doneAssets.coerceIn(0, f.totalAssets).toDouble() / f.totalAssets else 0.0
        else -> 0.0
    }

    // Copying shares the packaging phase.
    private fun phaseIndex(s: ImportStage): Int =
        if (s == ImportStage.COPYING) ImportStage.PACKAGING.ordinal else s.ordinal

    /** The local pipeline's phases for [f]; the current phase gets [elapsedSec] and the measured fraction. */
    fun localPhases(f: LocalFacts, elapsedSec: Double): List<Phase> {
        val bytes = f.sizeBytes.coerceAtLeast(0L).toDouble()
        // Upload the converted output size when known, else the source size.
        val upBytes = if (f.outputBytes > 0L) f.outputBytes.toDouble() else bytes
        // Unknown duration -> guessed from the size at a typical bitrate.
        val dur = f.durationUs?.takeIf { it > 0L }?.let { it / 1e6 } ?: (8 * bytes / Rates.BITRATE_GUESS_BPS)
        val frac = localFrac(f)
        val now = phaseIndex(f.stage)

        fun phase(key: String, stage: ImportStage, label: Label, est: Double, fixed: Boolean = false): Phase {
            val i = phaseIndex(stage)
            // Done-ness comes from ordinal order, so ImportStage must be declared in pipeline
            // order; phases before the current one count as done, later ones as untouched with no
            // elapsed time.
            return Phase(key, label, est, if (i == now) frac else 0.0, if (i == now) elapsedSec else 0.0, i < now, fixed)
        }

        return listOf(
            phase("prepare", ImportStage.PREPARING, Label.PROCESSING, Rates.FIXED_SEC, true),
            phase("convert", ImportStage.TRANSCODING, Label.PROCESSING, dur / Rates.ENCODE_ANDROID),
            phase("package", ImportStage.PACKAGING, Label.PROCESSING, bytes / Rates.COPY_BPS),
            phase("register", ImportStage.REGISTERING, Label.PROCESSING, Rates.FIXED_SEC, true),
            phase("enroll", ImportStage.ENROLLING, Label.PROCESSING, Rates.FIXED_SEC, true),
            phase("upload", ImportStage.UPLOADING, Label.UPLOADING, upBytes / Rates.UPLOAD_BPS),
            phase("publish", ImportStage.PUBLISHING, Label.PROCESSING, Rates.FIXED_SEC, true),
        )
    }

    /** One instant read of a local import - the facts [overall] turns into % + ETA. */
    data class LocalFacts(
        val stage: ImportStage,
        val percent: Int,
        val doneAssets: Int,
        val totalAssets: Int,
        val durationUs: Long?,
        val sizeBytes: Long,
        val outputBytes: Long = 0L,
        val attempt: Int = 0,
    )

    /** Per-import display state with a sticky per-key ceiling. */
    class Tracker(
        private val clockMs: () -> Long = { System.nanoTime() / 1_000_000 },
        private val cap: Int = 64,
        private val store: MaxStore? = null,
    ) {
        // Per-import bookkeeping + its sticky (monotonic) overall-% ceiling.
        private class Entry(var max: Int) {
            var persisted = max
            var persistedStage: String? = null
            var stageKey: String? = null
            var attempt = 0
            var since = 0L
            var frac0 = 0.0
            var lastFrac = 0.0
            var idle = false
        }

        // LRU cap: drop the least-recently-touched key past [cap].
        private val entries = object : LinkedHashMap<String, Entry>(16, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Entry>) = size > cap
        }

        // Sticky ceiling read - lazy-load from the store on first miss. The default
        // constructor passes no store and starts from zero.
        @Synchronized
        private fun entry(key: String): Entry = entries.getOrPut(key) {
            Entry(store?.load(key) ?: 0)
        }

        // Raise the sticky ceiling, persisting only when it grows.
        // [stage] is recorded alongside the persisted value.
        private fun raise(e: Entry, key: String, pct: Int, stage: String) {
            e.max = clamp(e.max, pct)
            // Without a store only the in-memory ceiling rises; with one, each save is a strictly
            // higher value.
            if (store != null && e.max > e.persisted) {
                store.save(key, e.max)
                e.persisted = e.max
                e.persistedStage = stage
            }
        }

        // Mark the entry idle so the next report restarts rate measurement; max and
        // persisted stay.
        @Synchronized
        fun idle(key: String) {
            // An unknown key is ignored; no entry is created.
            entries[key]?.idle = true
        }

        // Forget the entry and its stored ceiling.
        @Synchronized
        fun finish(key: String) {
            // Removes both the in-memory entry and the stored ceiling, so a later import under the
            // same key starts from 0.
            entries.remove(key)
            store?.drop(key)
        }

        @Synchronized
        fun local(key: String, f: LocalFacts): Shown {
            val e = entry(key)
            // The default clock is monotonic, so a wall-clock change cannot distort elapsed.
            val now = clockMs()
            val frac = localFrac(f)
            // Restart the measurement window on a resume from idle, a stage or attempt change, or
            // a fraction that went backwards; 1e-9 absorbs floating-point noise in the comparison.
            if (e.idle || e.stageKey != f.stage.key || e.attempt != f.attempt || frac < e.lastFrac - 1e-9) {
                e.stageKey = f.stage.key
                e.attempt = f.attempt
                e.since = now
                e.frac0 = frac
                e.idle = false
            }
            e.lastFrac = frac
            val elapsed = (now - e.since) / 1000.0
            val gained = frac - e.frac0
            // Feed convert/upload a live rate ONLY for an actual measured transfer: it
            // must be one of the two rated phases, having measured frac>=3% over elapsed
            // >=10s.
            val phase = phaseIndex(f.stage)
            val measured = (phase == phaseIndex(ImportStage.TRANSCODING) || phase == phaseIndex(ImportStage.UPLOADING)) &&
                elapsed >= LIVE_MIN_SEC && gained >= LIVE_MIN_FRAC
            // Pass an extrapolated phase elapsed so that elapsed / frac in [overall] equals the
            // rate seen since measurement restarted. E.g. frac0 0.2, frac 0.5 after 30 s: gained
            // 0.3, pass 30 * 0.5 / 0.3 = 50 s, so the phase totals 50 / 0.5 = 100 s. Zero elapsed
            // keeps [overall] on the size model.
            val phases = localPhases(f, if (measured) elapsed * frac / gained /*phase-elapsed so far*/ else 0.0 /*cold-start*/)
            val r = overall(phases)
            raise(e, key, r.pct, f.stage.key)
            // Show the ETA only for a non-empty import below 100 % whose current phase
            // is live-measured.
            val etaShown = f.sizeBytes > 0 && r.pct < 100 && r.live
            // Show the sticky ceiling, not this report's %, so the number never moves backwards.
            return Shown(e.max, r.label, if (etaShown) r.remainingSec else null)
        }

        @Synchronized
        fun server(key: String, pct: Int, label: Label, etaSec: Int?): Shown {
            val e = entry(key)
            // Server percentages are clamped to 0..100 before raising the ceiling; the label name
            // is recorded as the stage.
            raise(e, key, pct.coerceIn(0, 100), label.name)
            return Shown(e.max, label, etaSec)
        }
    }

    // Where the sticky overall-% ceiling survives restarts. One compact value per
    // import - saves are gated to growth.
    interface MaxStore {
        fun load(key: String): Int?
        fun save(key: String, pct: Int)
        fun drop(key: String)
    }

    // SharedPreferences-backed store: each value is "pct,savedAtMs"; values older than a week are ignored.
    class PrefsStore(
        context: Context,
        private val wallMs: () -> Long = System::currentTimeMillis,
    ) : MaxStore {
        private val prefs: SharedPreferences = context.getSharedPreferences("import_overall_v1", Context.MODE_PRIVATE)

        override fun load(key: String): Int? {
            // A missing or malformed value (not exactly "pct,savedAtMs") reads as no ceiling.
            val parts = prefs.getString(key, null)?.split(",")?.takeIf { it.size == 2 } ?: return null
            val (pct, at) = parts
            val savedAt = at.toLongOrNull()
            // 604_800_000 ms is seven days; an unparseable time or percent also yields null.
            return if (savedAt != null && savedAt >= wallMs() - 604_800_000L) pct.toIntOrNull() else null
        }

        override fun save(key: String, pct: Int) {
            prefs.edit().putString(key, "$pct,${wallMs()}").apply()
        }

        override fun drop(key: String) {
            prefs.edit().remove(key).apply()
        }
    }

    // Rough rates for the time model: bytes per second for transfers, a flat few
    // seconds for fixed-cost phases, and the video encode speed relative to realtime.
    object Rates {
        const val DOWNLOAD_BPS = 5_000_000.0
        const val UPLOAD_BPS = 6_000_000.0
        const val STORE_BPS = 4_500_000.0
        const val COPY_BPS = 50_000_000.0 // copy/package
        const val FIXED_SEC = 5.0 // prepare / register / enroll / publish
        const val BITRATE_GUESS_BPS = 6_000_000.0 // unknown duration -> bits / this
        const val ENCODE_ANDROID = 1.0 // seconds of video converted per second
    }
}
