/*
 * Records one annotation audio take at a time by driving a talk engine and storing its Opus output
 * through an annotation audio store writer. start() creates the take under the gate lock and
 * publishes Recording, then opens the writer and starts the engine. The engine's sink callbacks
 * write the Opus head, append chunks and, on finish, seal or discard the file and publish a Sealed
 * state. stop and cancel claim the end, signal the engine, then await the take's result deferred.
 * A sealed take holds the single slot until takeCompletion frees it, and a failed seal can be
 * redone with retrySeal.
 */
package video.pose.app.album.annotation

import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import video.pose.app.chat.ChatEnvelope
import video.pose.app.chat.TalkProfile
import video.pose.app.media.MicrophoneSource
import video.pose.core.crypto.P256KeyPair

/**
 * Records annotation audio through the talk engine, one take at a time.
 *
 * Chunks are accepted only after the take's Opus head has been written to its writer.
 * Stop/cancel signal the engine and then wait for the take's completion.
 */
class TalkAnnotationAudioRecorder internal constructor(
    microphone: MicrophoneSource,
    keyPair: P256KeyPair,
    authorId: String,
    private val root: File,
    private val admitted: () -> Boolean,
    private val clock: video.pose.app.chat.TalkClock = video.pose.app.chat.SystemTalkClock,
    timer: video.pose.app.chat.TalkTimer = video.pose.app.chat.ThreadTalkTimer,
    private val report: (String) -> Unit = {},
    encoderFactory: video.pose.app.chat.TalkEncoderFactory =
        object : video.pose.app.chat.TalkEncoderFactory {
            // Runs on every open: discovers an Opus encoder spec and throws IllegalStateException
            // when none is found.
            override fun open(profile: TalkProfile): video.pose.app.chat.TalkEncoder {
                val spec = video.pose.app.chat.TalkOpusEncoders.discover()
                    ?: throw IllegalStateException("no Opus encoder available")
                return video.pose.app.chat.MediaCodecOpusEncoder.open(profile, spec)
            }
        },
    private val profile: TalkProfile = TalkProfile.WIDE,
    fileSync: (FileOutputStream) -> Unit = { stream ->
        stream.flush()
        stream.fd.sync()
    },
) : AnnotationAudioRecorder {
    // Always 30 000 ms, that is 30 s.
    val capMs: Long
        get() = 30_000L

    // A take moves OPENING, RECORDING, SEALING, then DONE or FAILED; a failed start goes straight
    // to DONE, and retrySeal moves FAILED back to SEALING.
    private enum class Phase { OPENING, RECORDING, SEALING, FAILED, DONE }

    // The volatile fields are written from the IO coroutine or engine callbacks and read on other
    // threads.
    private class Take(
        val id: String,
        val startedAtMs: Long,
    ) {
        /**
         * A var because retrySeal swaps in a fresh deferred once the failed one has completed;
         * stop and cancel await whichever is current.
         */
        var result = CompletableDeferred<AnnotationAudioCompletion>()
        /**
         * Set once the end is claimed by stop, cancel or the engine finishing; blocks a second
         * claim and stops start from launching the engine.
         */
        var endClaimed = false
        var interrupted = false

        @Volatile
        var preSkip: Int? = null

        @Volatile
        var voice: ChatEnvelope.Voice? = null

        @Volatile
        var writer: AnnotationAudioStore.Writer? = null
        /**
         * Holds one entry per chunk index; its emptiness decides whether to seal, and its auCount
         * sum gives the duration.
         */
        val chunks = ArrayList<video.pose.app.chat.TalkChunk>()
        var phase = Phase.OPENING
    }

    // Guards take, phase, endClaimed and every state transition.
    private val gate = Any()
    private val store = AnnotationAudioStore(root, sync = fileSync)

    // At most one take; start refuses while it is set, even after the take is sealed.
    private var take: Take? = null
    private val _state = MutableStateFlow<AnnotationAudioState>(AnnotationAudioState.Idle)
    override val state: StateFlow<AnnotationAudioState> = _state.asStateFlow()

    private val sink =
        object : video.pose.app.chat.TalkSink {
            // Rejects the talk unless its id is the current take's and it carries a pre-skip that
            // survives a round trip through the Opus head.
            override fun onStarted(talk: video.pose.app.chat.TalkStarted): Boolean {
                val current = synchronized(gate) { take?.takeIf { it.id == talk.id } } ?: return false
                val voice = talk.voice ?: return false
                val skip = voice.preSkipSamples ?: return false
                if (video.pose.app.chat.TalkOpus.preSkipOf(video.pose.app.chat.TalkOpus.opusHead(skip)) != skip) {
                    return false
                }
                current.voice = voice
                current.preSkip = skip
                // Accepted only if the writer exists and stored the head; voice and pre-skip are
                // kept either way.
                return current.writer?.begin(video.pose.app.chat.TalkOpus.opusHead(skip)) == true
            }

            override fun onChunk(
                talk: video.pose.app.chat.TalkStarted,
                chunk: video.pose.app.chat.TalkChunk,
                sig: String,
            ): Boolean {
                val current = synchronized(gate) { take?.takeIf { it.id == talk.id } } ?: return false
                // The writer is written first, so a failed append leaves the chunk uncounted.
                if (current.writer?.append(chunk.idx, chunk.auCount, chunk.bytes) != true) {
                    return false
                }
                // A chunk index is counted once, even if it is delivered again.
                if (current.chunks.none { it.idx == chunk.idx }) {
                    current.chunks += chunk
                }
                return true
            }

            // Every end envelope is accepted; the take is closed from onFinished instead.
            override fun onEnd(
                talk: video.pose.app.chat.TalkStarted,
                end: ChatEnvelope.End,
                sig: String,
            ): Boolean = true

            override fun onFinished(
                talk: video.pose.app.chat.TalkStarted,
                status: String,
                publishedChunks: Int,
                encodedChunks: Int,
                failure: String?,
            ) {
                complete(talk.id, status, failure)
            }
        }
    private val engine =
        video.pose.app.chat.TalkEngine(
            microphone = microphone,
            keyPair = keyPair,
            authorId = authorId,
            encoderFactory = encoderFactory,
            sink = sink,
            clock = clock,
            report = report,
            timer = timer,
        )

    // A throwing admitted() counts as a refusal, here and when rechecked under the lock.
    override suspend fun start(): Boolean {
        coroutineContext.ensureActive()
        if (!runCatching { admitted() }.getOrDefault(false)) return false
        val current =
            synchronized(gate) {
                // A non-local return from start; the lock is released on the way out.
                if (take != null) return false
                Take(java.util.UUID.randomUUID().toString(), clock.nowMs())
                    .also {
                        take = it
                        _state.value = AnnotationAudioState.Recording(it.id, it.startedAtMs)
                    }
            }
        // Once the take is published, the opening runs to the end despite caller cancellation, so
        // its result deferred is always completed.
        return withContext(NonCancellable + Dispatchers.IO) {
            val writer = runCatching { store.open(current.id) }.getOrNull()
            current.writer = writer
            val started =
                synchronized(gate) {
                    // Under the lock, so a stop or cancel during opening either lands before this
                    // check and prevents the engine start, or lands after RECORDING is set and
                    // signals the engine; a throwing engine.start counts as false.
                    writer != null && !current.endClaimed &&
                        runCatching { admitted() }.getOrDefault(false) &&
                        run {
                            current.phase = Phase.RECORDING
                            runCatching {
                                engine.start(current.id, "annotation/${current.id}", profile)
                            }.getOrDefault(false)
                        }
                }
            // The writer is aborted and the deferred completed with a null capture, so a waiting
            // stop returns null.
            if (!started) {
                writer?.abort()
                val failed = AnnotationAudioCompletion(current.id, interrupted = false, capture = null)
                synchronized(gate) {
                    current.phase = Phase.DONE
                    // A take that was already stopped keeps its result visible; otherwise it is dropped.
                    if (current.endClaimed) {
                        _state.value = AnnotationAudioState.Sealed(failed)
                    } else {
                        take = null
                        _state.value = AnnotationAudioState.Idle
                    }
                    // The deferred is taken under the lock but completed outside it.
                    current.result
                }.complete(failed)
            }
            started
        }
    }

    // Measures from the engine's capture start when it is known and nonzero, else from the take's
    // start; e.g. take at 1000, engine at 1200, now 1500 gives 300. Returns 0 unless the state is
    // Recording, and clamps a clock that reads earlier than the base.
    override fun elapsedMs(): Long {
        val recording = _state.value as? AnnotationAudioState.Recording ?: return 0L
        val engineStartedAt =
            synchronized(gate) {
                if (take?.phase == Phase.RECORDING) engine.captureStartedAtMs else 0L
            }
        val base = engineStartedAt.takeIf { it != 0L } ?: recording.startedAtMs
        return (clock.nowMs() - base).coerceAtLeast(0)
    }

    // Even when the end was already claimed, this awaits the current take's result; the wait
    // happens outside the lock because publish needs it.
    override suspend fun stop(): AnnotationAudioCapture? {
        return synchronized(gate) {
            finishLocked(cancelledBeforeStart = false)
            take?.result
        }?.await()?.capture
    }

    override suspend fun cancel() {
        synchronized(gate) {
            finishLocked(cancelledBeforeStart = true)
            take?.result
        }?.await()
    }

    override fun signalStop(): Boolean {
        return synchronized(gate) { finishLocked(cancelledBeforeStart = false) }
    }

    override fun signalCancel(): Boolean {
        return synchronized(gate) { finishLocked(cancelledBeforeStart = true) }
    }

    // Caller must hold gate. Returns true only for the call that claims the end of an OPENING or
    // RECORDING take; during OPENING it only sets flags and start does the rest.
    private fun finishLocked(cancelledBeforeStart: Boolean): Boolean {
        val current = take ?: return false
        if (current.endClaimed || current.phase != Phase.OPENING && current.phase != Phase.RECORDING) return false
        current.endClaimed = true
        current.interrupted = cancelledBeforeStart
        if (current.phase != Phase.RECORDING) {
            return true
        }
        // cancel interrupts the engine and release ends it normally; either way the engine reports
        // back through onFinished.
        if (cancelledBeforeStart) {
            engine.cancel("annotation interrupted")
        } else {
            engine.release(current.id)
        }
        return true
    }

    // Only a seal with no failure frees the slot and returns to Idle; a failed seal stays in place
    // for retrySeal.
    override fun takeCompletion(): AnnotationAudioCompletion? =
        synchronized(gate) {
            (_state.value as? AnnotationAudioState.Sealed)
                ?.completion?.takeIf { it.failure == null }
                ?.also {
                    take = null
                    _state.value = AnnotationAudioState.Idle
                }
        }

    // Works only on the matching take in FAILED; returns null for any other id or phase.
    override suspend fun retrySeal(sessionId: String): AnnotationAudioCompletion? {
        coroutineContext.ensureActive()
        val current =
            synchronized(gate) {
                take?.takeIf { it.id == sessionId && it.phase == Phase.FAILED }?.also {
                    it.phase = Phase.SEALING
                    it.result = CompletableDeferred()
                    _state.value = AnnotationAudioState.Sealing(it.id)
                }
            } ?: return null
        return withContext(NonCancellable + Dispatchers.IO) {
            publish(current, seal(current))
        }
    }

    private fun complete(
        id: String,
        cleanupStatus: String,
        failureReason: String?,
    ) {
        val current =
            synchronized(gate) {
                // This return leaves complete, so finishes for an unknown id or a take not in
                // RECORDING are ignored.
                val found = take?.takeIf { it.id == id && it.phase == Phase.RECORDING } ?: return
                found.endClaimed = true
                // Any status other than "complete" marks the take interrupted; a cancel's flag is
                // never cleared.
                found.interrupted = found.interrupted || cleanupStatus != "complete"
                found.phase = Phase.SEALING
                _state.value = AnnotationAudioState.Sealing(found.id)
                found
            }
        val completion =
            if (current.chunks.isNotEmpty() && current.voice != null) {
                seal(current)
            } else {
                // Nothing usable was recorded: drop the partial file.
                current.writer?.abort()
                // The reporter is wrapped so that a throwing report cannot skip publish.
                failureReason?.let { reason ->
                    runCatching { report("event=annotation take discarded $reason") }
                }
                AnnotationAudioCompletion(current.id, current.interrupted, capture = null)
            }
        publish(current, completion)
    }

    // A writer that cannot seal gives a failure that keeps the part file and reason, with null
    // capture; requires writer and voice set, else IllegalStateException.
    private fun seal(current: Take): AnnotationAudioCompletion {
        val writer = checkNotNull(current.writer)
        val file =
            writer.seal()
                ?: return AnnotationAudioCompletion(
                    sessionId = current.id,
                    interrupted = current.interrupted,
                    capture = null,
                    failure =
                        AnnotationAudioSealFailure(
                            current.id,
                            writer.partFile,
                            writer.sealFailure ?: "the original could not be sealed",
                        ),
                )
        val voice = checkNotNull(current.voice)
        // Summed as Long over distinct chunks.
        val units = current.chunks.sumOf { it.auCount.toLong() }
        // Falls back to samples per unit at Opus's 48 000 per second; e.g. 960 samples and 50
        // units give 960 × 50 × 1000 / 48 000 = 1000 ms.
        val durationMs =
            ChatEnvelope.voiceDurationMs(voice, units)
                ?: (profile.samplesPerAu * units * 1_000 / 48_000)
        // Prefers the pre-skip accepted in onStarted over the voice envelope's value.
        val preSkip = current.preSkip ?: checkNotNull(voice.preSkipSamples)
        return AnnotationAudioCompletion(
            sessionId = current.id,
            interrupted = current.interrupted,
            capture =
                AnnotationAudioCapture(
                    file = file.file,
                    bytes = file.bytes,
                    sha256 = file.sha256,
                    parts = file.parts,
                    durationMs = durationMs,
                    preSkipSamples = preSkip,
                ),
        )
    }

    // Throws IllegalStateException unless the take is still current and SEALING; a failure leaves
    // FAILED so retrySeal can rerun.
    private fun publish(
        current: Take,
        completion: AnnotationAudioCompletion,
    ): AnnotationAudioCompletion =
        synchronized(gate) {
            check(take === current && current.phase == Phase.SEALING)
            current.phase = if (completion.failure == null) Phase.DONE else Phase.FAILED
            _state.value = AnnotationAudioState.Sealed(completion)
            current.result
        }.let {
            // Reporting and completing happen outside the lock, so awaiting stop or cancel callers
            // resume only after Sealed is visible.
            completion.failure?.let { failure ->
                runCatching { report("event=annotation seal retained ${failure.reason}") }
            }
            it.complete(completion)
            completion
        }
}
