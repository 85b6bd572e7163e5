package video.pose.app.ui.album.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.album.ClipFrame
import java.util.concurrent.CancellationException

/**
 * One frame tool save in flight, whichever sequence it came from. The fence lets a save tell
 * whether the clip it started against is still the one being viewed when it finishes.
 */
internal class FrameSaveFence {
    /** Fallback frame captured when the tool opened. */
    var openedFallback: ClipFrame? = null
        private set

    /**
     * Bumped on open and on exit, so a save can tell whether the session changed while it ran.
     */
    private var session = 0

    /**
     * Single-flight flag for frame tool saves.
     */
    var saving by mutableStateOf(false)
        private set

    fun opened(fallback: ClipFrame? = null) {
        session++
        openedFallback = fallback
    }

    /**
     * Claims the in-flight slot for one frame tool sequence. Returns false when another is
     * already running.
     */
    fun claim(): Boolean {
        if (saving) return false
        saving = true
        return true
    }

    /**
     * Returns whether the exit may proceed: false while a save is running. Otherwise the
     * session is bumped so the current one is no longer matched.
     */
    fun exit(): Boolean {
        // Refused while saving, so a running save's session is never bumped by an exit.
        if (saving) return false
        session++
        return true
    }

    /**
     * Runs one save under [timeoutMs] and reports its result to [done], null when it timed out
     * or failed, together with whether the same session is still open.
     */
    suspend fun save(
        timeoutMs: Long = 15_000,
        commit: suspend () -> FrameToolSave,
        done: (result: FrameToolSave?, stillViewingThisClip: Boolean) -> Unit,
    ) {
        // Captured before the commit. An open or exit during the save bumps session, so done gets
        // false.
        val mine = session
        saving = true
        var result: FrameToolSave? = null
        try {
            // A timeout yields null, reported the same as a failure.
            result = withTimeoutOrNull(timeoutMs) { commit() }
        } catch (e: CancellationException) {
            saving = false
            throw e
        } catch (e: Exception) {
            // A failed save is reported like a timeout.
        }
        // Cleared before done runs, so done may claim or exit again.
        saving = false
        done(result, mine == session)
    }
}
