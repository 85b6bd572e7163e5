package video.pose.app.album

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.app.service.PoseBattery
import video.pose.app.speech.SpeechPrincipal

class RunMarksSync(
    internal val owner: String,
    private val currentPrincipal: () -> SpeechPrincipal?,
    private val onPulled: () -> Unit,
    private val readGeneration: () -> Long,
    private val admitPrincipal: suspend () -> Unit,
    private val pullWhile: () -> Boolean,
    // When set, the next pass resets the cursor first so it replays everything.
    private var replayAtStartup: Boolean,
) {
    // Generation recorded in the cursor before this pass's push; cleared once the pass ends.
    private var mutationGeneration: Long? = null
    private var passReadGeneration = readGeneration()
    /**
     * Serializes passes so the two generation fields are never overwritten by an overlapping pass.
     */
    private val gate = Mutex()

    enum class Pass {
        UNREACHABLE,
        DONE,
        MORE,
    }

    private class PrincipalChanged : RuntimeException()

    /**
     * Runs one sync pass for the selected run under [gate]. Without a principal bound to this device
     * (after one admission attempt) the pass ends as [Pass.DONE]. Otherwise it pushes the selection,
     * then the edit log, checks the principal is still current and pulls. A failed push step or a
     * principal change ends the pass as [Pass.UNREACHABLE]. In the background, a pull that
     * [pullWhile] refuses is deferred and the pass ends as [Pass.DONE].
     */
    internal suspend fun syncSelected(
        afterSelection: suspend () -> Unit,
        afterGroupSettled: suspend () -> Unit,
        background: Boolean,
    ): Pass = gate.withLock {
        var p = currentPrincipal()
        if (p == null) {
            // Admission failures are ignored; the principal is simply read again below.
            try {
                admitPrincipal()
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is not swallowed by the catch-all below.
                throw e
            } catch (_: Exception) {
            }
            p = currentPrincipal()
        }
        /**
         * Only a principal bound to this owner with a positive binding version may sync; otherwise
         * the pass ends as DONE, not UNREACHABLE.
         */
        val principal = p?.takeIf { it.deviceId == owner && it.bindingVersion > 0L }
            ?: return@withLock Pass.DONE
        try {
            if (replayAtStartup) {
                resetCursor()
                // Cleared only after the reset returns, so a reset that throws is retried on the
                // next pass.
                replayAtStartup = false
            }
            passReadGeneration = readGeneration()
            mutationGeneration = dao.cursor(owner)?.generation
            if (!push(principal, afterSelection, afterGroupSettled)) return@withLock Pass.UNREACHABLE
            if (!pushEdits(principal)) return@withLock Pass.UNREACHABLE
            mutationGeneration = null
            requireCurrent(principal)
            if (background && !pullWhile()) {
                PoseBattery.count("album.pull.deferred")
                return@withLock Pass.DONE
            }
            // onPulled runs only after a pull returns normally, never on deferral or early return.
            pull(principal).also { onPulled() }
        } catch (_: PrincipalChanged) {
            Pass.UNREACHABLE
        } finally {
            mutationGeneration = null
        }
    }
}
