package video.pose.app.camera

/**
 * Per-attempt timing breakdown of the camera pre-flight: [mark] opens named
 * stages one after another, [finish] closes the open stage and reports the
 * whole attempt.
 */
class PreflightTimings(
    private val nowElapsedMs: () -> Long,
    private val finished: (Attempt) -> Unit = {},
) {

    data class Attempt(
        val stages: List<Pair<String, Long>>,
        val totalMs: Long,
        val outcome: String,
    ) {
        val text: String
            get() {
                val parts = stages.map { (name, ms) -> "$name $ms" } + "total $totalMs ms"
                return parts.joinToString(" · ") + " → $outcome"
            }
    }

    private val lock = Any()
    private var open: String? = null
    private var openAt = 0L
    private var startedAt = 0L
    private val stages = mutableListOf<Pair<String, Long>>()

    @Volatile
    var last: Attempt? = null
        private set

    /** Close the current stage and open the named one (first call: open only). */
    fun mark(stage: String) = synchronized(lock) {
        val now = nowElapsedMs()
        val closing = open
        if (closing == null) {
            // A mark after finish starts a fresh attempt and discards the previous stages.
            startedAt = now
            stages.clear()
        } else {
            // Example: mark("open") at 100 ms, then mark("config") at 130 ms, records ("open",
            // 30).
            stages += closing to (now - openAt)
        }
        open = stage
        openAt = now
    }

    fun finish(outcome: String) {
        val attempt = synchronized(lock) {
            // Without an open stage, finish reports nothing and last keeps its previous value.
            val closing = open ?: return
            val now = nowElapsedMs()
            stages += closing to (now - openAt)
            open = null
            // The stage list is copied so the next attempt's clear cannot alter this report.
            Attempt(stages.toList(), now - startedAt, outcome)
        }
        last = attempt
        finished(attempt)
    }
}
