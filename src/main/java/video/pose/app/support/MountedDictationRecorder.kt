package video.pose.app.support

/**
 * Wraps a factory so each session gets a fresh recorder, and `stop()` /
 * `cancel()` only ever reach the recorder that is currently live. A new
 * session cannot start while one is still running.
 */
class MountedDictationRecorder(
    private val open: () -> DictationRecorder,
) : DictationRecorder {

    private val lock = Any()
    private var current: DictationRecorder? = null

    override fun start(onDone: (DictationClip?) -> Unit): Boolean {
        val opened = synchronized(lock) {
            // A second start while a session is live returns false from start itself, without
            // calling the factory.
            if (current != null) return false
            // A factory that throws counts as a failed start and leaves no session recorded.
            runCatching { open() }.getOrNull()?.also { current = it }
        } ?: return false
        return opened.start { clip ->
            synchronized(lock) { if (current === opened) current = null }
            onDone(clip)
        }.also { started ->
            // The recorder refused to start; drop it so it is never told to stop.
            if (!started) synchronized(lock) { if (current === opened) current = null }
        }
    }

    override fun stop() {
        // The lock only guards the read; stop runs outside it.
        synchronized(lock) { current }?.stop()
    }

    override fun cancel() {
        synchronized(lock) { current }?.cancel()
    }
}
