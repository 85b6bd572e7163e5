package video.pose.app.lab.clock

/**
 * Supervises a run's time limit.
 *
 * [arm] a timer that calls [onLimit] once [limitMs] elapses and [onGrace] up to
 * [graceMs] after that. Returns a function that disarms it.
 */
fun interface ClockLabWatchdog {
    /**
     * The runner calls the returned function once, after its legs finish or throw.
     */
    fun arm(limitMs: Long, graceMs: Long, onLimit: () -> Unit, onGrace: () -> Unit): () -> Unit
}
