package video.pose.app.album.imports

import android.os.SystemClock
import android.util.Log
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import video.pose.app.control.ImportEncoderLease

/**
 * Transcodes an audio-only import. Output is written to a `.tmp` sibling
 * and renamed onto the target, while the encoder [lease] (when one is
 * given) is held. A codec release failure quarantines the lease instead
 * of releasing it, and is logged with the exception class only.
 */
class AudioImportTranscoder(
    private val lease: ImportEncoderLease?,
    private val parts: AudioImportParts = AndroidAudioImportParts,
    private val wallMs: () -> Long = SystemClock::elapsedRealtime,
) {

    /**
     * Transcode one audio import under [plan]. Throws [ImportTranscoder.Paused]
     * when the lease is unavailable or revoked; throws [ImportStageRefused]
     * unchanged; other failures propagate to the caller. The temporary file
     * is deleted on failure, and leftovers from earlier runs are swept first.
     * All writer IO runs on [Dispatchers.IO].
     */
    suspend fun transcode(
        probe: ImportProbe,
        plan: ImportPlan,
        source: File,
        target: File,
        onProgress: (Int) -> Unit = {},
        onTick: (File) -> Boolean = { false },
    ): Unit = withContext(Dispatchers.IO) {
        val job = coroutineContext[Job]
        // A process-wide serial gives each run its own temporary name, so the sweep below can skip
        // this run's file by identity.
        val tmp = File(target.parentFile, "${target.name}.${SERIAL.incrementAndGet()}.tmp")
        val revoked = AtomicBoolean(false)
        // The second callback only sets revoked. After that, stopped returns true and the
        // resulting failure is rethrown as a pause.
        val hold = lease?.tryAcquire({ onTick(tmp) }, { revoked.set(true) })
        if (lease != null && hold == null) {
            throw ImportTranscoder.Paused() // lease unavailable: treated as a pause
        }
        val releaseFailed = AtomicBoolean(false)
        try {
            // Stale temporaries are removed only once the lease is held.
            sweep(target, own = tmp)
            var lastTick: Long? = null
            // Revocation or cancellation stops at once; otherwise onTick is
            // consulted at most once per TICK_MS of wall time.
            val stopped: (File) -> Boolean = { file ->
                if (revoked.get() || job?.isActive == false) {
                    true
                } else {
                    val now = wallMs()
                    val last = lastTick
                    // The first call always reaches onTick. With TICK_MS 250 and calls at 0, 100
                    // and 300 ms, onTick runs at 0 and 300.
                    if (last != null && now - last < TICK_MS) {
                        false
                    } else {
                        lastTick = now
                        onTick(file)
                    }
                }
            }
            // The callback only records the failure. Finally reads the flag after convert returns
            // or throws.
            val converter = AudioImportConverter(parts) { poison ->
                releaseFailed.set(true)
                Log.i("PoseImport", "audio import codec release failed: ${poison.javaClass.simpleName}")
            }
            converter.convert(plan, source, tmp, probe.durationUs, onProgress, stopped)
            // The commit point: atomic on the same filesystem.
            if (!tmp.renameTo(target)) error("import_output_commit")
        } catch (failure: Throwable) {
            tmp.delete()
            // After revocation, a failure is reported as a pause unless it
            // is a stage refusal, which keeps its own signal.
            val revocationPause = revoked.get() &&
                failure !is ImportStageRefused
            throw if (revocationPause) ImportTranscoder.Paused() else failure
        } finally {
            // A release failure quarantines the lease instead of releasing the hold. With no
            // lease, neither happens.
            if (releaseFailed.get()) {
                lease?.quarantine("audio import codec release failed")
            } else {
                hold?.release()
            }
        }
    }

    /**
     * Deletes leftover `<target>.*.tmp` and `<target>.*.tmp.aac` siblings,
     * except [own]. Failures are ignored.
     */
    private fun sweep(target: File, own: File) {
        // listFiles returns null for a missing or unreadable directory, so the sweep does nothing.
        runCatching {
            target.parentFile?.listFiles()?.forEach { candidate ->
                if (candidate != own && candidate.name.startsWith("${target.name}.") &&
                    (candidate.name.endsWith(".tmp") ||
                        candidate.name.endsWith(".tmp.aac"))
                ) {
                    candidate.delete()
                }
            }
        }
    }

    companion object {
        private val SERIAL = AtomicLong()

        /** Minimum wall time between [transcode]'s onTick calls. */
        const val TICK_MS = 250L
    }
}
