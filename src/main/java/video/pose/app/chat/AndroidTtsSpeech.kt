package video.pose.app.chat

import java.io.IOException
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Makes the asynchronous [TtsEngine] look synchronous to [TalkSpeechSynth] callers: [synthesize]
 * hands `text` to the engine, then blocks on a [CountDownLatch] until either the engine reports
 * completion through its callback or [timeoutMs] elapses, and returns the PCM the engine wrote to a
 * scratch file reserved via [SpeechScratch.open], resampled to 48 kHz.
 *
 * ## Per-request state map
 * Each [synthesize] call registers its own [SynthJob] holding [SynthJob.latch] and
 * [SynthJob.success], keyed by [UUID.randomUUID] stringified as the id, in [jobs] before calling
 * [TtsEngine.synthesize]. The engine callback resolves the job by id, so a callback for a finished
 * request finds nothing and a late callback can never count down a different request's latch.
 *
 * ## Timeouts and shutdown
 * A timed-out request is marked abandoned and its scratch lease is kept until the engine's callback
 * for it arrives. [close] releases outstanding leases only once the engine reports that its writer
 * stopped; otherwise they are retained and the count is reported.
 *
 * ## Construction via [create]
 * [create] checks [OnDeviceSpeechFeature.requireEnabled] before constructing an instance.
 */
internal class AndroidTtsSpeech(
    private val scratch: SpeechScratch,
    private val engine: TtsEngine,
    private val report: (String) -> Unit = {},
    private val timeoutMs: Long = TIMEOUT_MS,
) : TalkSpeechSynth {
    /** One in-flight [synthesize] call's state. See the class doc for how this is keyed and resolved. */
    private class SynthJob(val lease: SpeechScratchLease) {
        val latch = CountDownLatch(1)
        val success = AtomicBoolean(false)

        @Volatile var abandoned = false
        var finished = false
    }

    private val lock = Any()
    private var closed = false
    private val jobs = HashMap<String, SynthJob>()

    @Throws(IOException::class)
    override fun synthesize(
        text: String,
        clip: ByteArray?,
    ): ShortArray {
        // A fresh random id per call means a callback can only ever resolve the job registered
        // under that id.
        val utteranceId = UUID.randomUUID().toString()
        val job =
            synchronized(lock) {
                check(!closed) { "speech synth is closed" }
                // A null reservation throws before any job is registered, so there is nothing to
                // release.
                val lease = checkNotNull(scratch.open(MAX_WAV_BYTES.toLong())) { "no scratch reservation" }
                // Registered before the engine call so that a callback firing immediately still
                // finds its job.
                SynthJob(lease).also { jobs[utteranceId] = it }
            }
        var abandoned = false
        val outcome =
            runCatching {
                // This may run on an engine thread, even after this call timed out. An id that was
                // already finished finds no job and is ignored.
                engine.synthesize(text, job.lease.file, utteranceId, MAX_WAV_BYTES.toLong()) { id, success ->
                    val result = synchronized(lock) { jobs[id] } ?: return@synthesize
                    result.success.set(success)
                    result.latch.countDown()
                    // The caller gave up, so the lease is released here, once the engine is done
                    // with the file.
                    if (result.abandoned) finish(id)
                }
                val signaled =
                    try {
                        job.latch.await(timeoutMs, TimeUnit.MILLISECONDS)
                    } catch (e: InterruptedException) {
                        // Restore the interrupt flag; an interrupt is handled like a timeout.
                        Thread.currentThread().interrupt()
                        false
                    }
                if (!signaled) {
                    // The job flag hands the release to the late callback; the local flag skips the
                    // finish below unless the callback already counted down.
                    job.abandoned = true
                    abandoned = job.latch.count != 0L
                    runCatching { engine.stop() }
                    throw IllegalStateException("tts did not finish within ${timeoutMs}ms")
                }
                check(job.success.get()) { "tts reported failure" }
                val scratchBytes =
                    synchronized(job) {
                        check(!job.finished) { "tts job already finished" }
                        checkNotNull(readBounded(job.lease.file, MAX_WAV_BYTES.toLong())) { "tts wrote no file" }
                    }
                val wav = parseWavPcm(scratchBytes, MAX_WAV_BYTES, MAX_SAMPLES)
                // Output frame rate: 48 kHz.
                resamplePcm(wav.samples, wav.sampleRate, 48_000, MAX_SAMPLES)
            }
        // Every outcome that was not abandoned releases the lease here, failures included.
        if (!abandoned) finish(utteranceId)
        return outcome.getOrThrow()
    }

    override fun close() {
        val ids =
            synchronized(lock) {
                if (closed) return
                closed = true
                jobs.keys.toList()
            }
        // Leases are released only if the engine confirms its writer stopped, since a running
        // writer may still use those files.
        engine.shutdown { stopped ->
            if (stopped) {
                ids.forEach(::finish)
            } else {
                report("event=speech scratch_retained n=${ids.size}")
            }
        }
    }

    private fun finish(utteranceId: String) {
        val job = synchronized(lock) { jobs[utteranceId] } ?: return
        // The job monitor keeps the release to at most once when the callback, close and
        // synthesize race.
        synchronized(job) {
            if (job.finished) return
            job.finished = true
            runCatching { job.lease.release() }.onFailure { error ->
                report("event=speech scratch_release failed id=$utteranceId ${error.javaClass.simpleName}")
            }
        }
        // Removed only after release, so a concurrent finish still finds the job, sees it finished
        // and returns.
        synchronized(lock) { jobs.remove(utteranceId) }
    }

    companion object {
        /** 60 seconds' worth of 48 kHz PCM16 mono samples, the bound passed to [parseWavPcm]. */
        const val MAX_SAMPLES = 48_000 * 60

        /**
         * 2 MiB (2 × 1024 × 1024) caps the scratch reservation, the engine's output and the bytes
         * read back.
         */
        const val MAX_WAV_BYTES = 2_097_152

        /** Default wait for one synthesis request. */
        const val TIMEOUT_MS = 5000L

        /**
         * Checks [OnDeviceSpeechFeature.requireEnabled] before constructing anything, then wires the
         * given engine in with the default timeout.
         */
        fun create(
            scratch: SpeechScratch,
            engine: TtsEngine,
            report: (String) -> Unit = {},
        ): AndroidTtsSpeech {
            OnDeviceSpeechFeature.requireEnabled()
            return AndroidTtsSpeech(scratch, engine, report)
        }
    }
}
