package video.pose.app.media

import android.os.SystemClock
import android.view.Surface
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.album.RunKey
import video.pose.app.album.RunVoiceovers
import video.pose.app.album.VoiceoverEvent
import video.pose.app.album.VoiceoverFinalizer
import video.pose.app.album.VoiceoverInterruption
import video.pose.app.album.VoiceoverJournal
import video.pose.app.album.VoiceoverKey
import video.pose.app.album.VoiceoverStorageFull
import video.pose.app.album.VoiceoverTimelineBuilder
import video.pose.app.control.ImportEncoderLease

/**
 * Starts a voice-over: admission, draft, encoder lease, microphone, recorder
 * and the terminal outcome, all fenced against the shared lifetime.
 */
class VoiceoverSession(
    internal val lifetime: VoiceoverLifetime,
    private val lease: ImportEncoderLease,
    private val store: RunVoiceovers,
    internal val finalizer: VoiceoverFinalizer,
    private val files: (String) -> Pair<File, File>,
    private val encoder: () -> VoiceoverPrepared,
    private val capacity: (Long) -> Boolean,
    private val scope: CoroutineScope,
    private val microphone: OptionalMicrophone = OptionalMicrophone(),
    private val nowUs: () -> Long = { SystemClock.elapsedRealtimeNanos() / 1000 },
    private val recorderFactory: (
        VoiceoverEncoder,
        File,
        VoiceoverJournal,
        (Boolean) -> Unit,
        (VoiceoverRecorder.Outcome) -> Unit,
        (VoiceoverRecorder.Limit) -> Unit,
        () -> Unit,
    ) -> VoiceoverRecorder = { enc, audio, journal, released, done, limit, requested ->
        VoiceoverRecorder(
            enc,
            audio,
            journal,
            nowUs,
            released,
            done,
            limit,
            onReleaseRequested = requested,
        )
    },
    private val log: (String) -> Unit = { _ -> },
    val faceAvailability: FaceAvailability = FaceAvailability(),
    private val facePermitted: () -> Boolean = { false },
    /** Builds the face-track driver; null disables the face track. */
    private val faceFactory: ((File, VoiceoverJournal, () -> Long, () -> String, Surface?) -> FaceTrackRecorder.Driver)? =
        null,
    /** Handed to the face track as its failure callback. */
    private val faceFailure: () -> Unit = {},
) {
    companion object {
        /** Interval between storage checks while recording. */
        const val STORAGE_CHECK_MS = 10_000L

        /** Reason given to the lifetime when a recording fails on its own. */
        const val LOST_FAILURE = "failure"
    }

    /** A running voice-over recording and its timeline. */
    inner class Recording(
        val key: VoiceoverKey,
        internal val generation: Long,
        private val recorder: VoiceoverRecorder,
        private val builder: VoiceoverTimelineBuilder,
        internal val outcome: CompletableDeferred<VoiceoverFinalizer.Result>,
        private val release: ReleaseAnswer,
        private val faceFile: File,
        private val journal: VoiceoverJournal,
    ) {
        @Volatile private var face: FaceTrackRecorder? = null
        @Volatile var faceUsed: Boolean = false
            private set
        @Volatile private var reason: VoiceoverInterruption? = null
        private var watch: Job? = null
        @Volatile var faceMode: String = "pip"
            private set

        /**
         * Whether a face track can start: a face factory is wired and face
         * availability is not quarantined.
         */
        val faceAvailable: Boolean
            get() = faceFactory != null && !faceAvailability.quarantined

        /** Whether a face take is running right now. */
        val faceActive: Boolean get() = face?.active == true

        /** A face take started in this run and is no longer active. */
        val faceEnded: Boolean get() = face != null && !faceActive

        /** Start the face track onto its own file beside the voice note. False
         *  when it could not start or was already used in this run. */
        fun faceOn(preview: Surface?, mode: String = "pip"): Boolean {
            // Refused before the voice clock has advanced past zero, after a face take already ran
            // in this run, while one is live, when unavailable, or once the generation is no
            // longer admitted.
            if (recorder.tMs() <= 0L || faceUsed || face?.active == true
                || !faceAvailable || !lifetime.check(generation)
            ) {
                return false
            }
            // Any mode other than "split" becomes "pip".
            faceMode = if (mode == "split") "split" else "pip"
            val track = FaceTrackRecorder.start(
                faceAvailability,
                lifetime,
                generation,
                scope,
                facePermitted,
                {
                    // faceFactory is an immutable constructor value and faceAvailable checked it
                    // is non-null. The face track stamps on the voice-note clock and reads the
                    // current layout on each call.
                    faceFactory!!(faceFile, journal, this::tMs, { faceMode }, preview)
                },
                faceFailure,
                { faceUsed = true },
            ) ?: return false
            face = track
            return true
        }

        /** Switch the live face track's lens; false without one. */
        fun faceSwitchLens(): Boolean {
            val live = face ?: return false
            return live.switchLens()
        }

        /** Zoom on the live face track. */
        fun faceZoom(ratio: Float) {
            face?.zoom(ratio)
        }

        /** The face layout: "split", otherwise picture-in-picture. */
        fun faceLayout(mode: String) {
            faceMode = if (mode == "split") "split" else "pip"
        }

        /** End the face track, marking its end in the journal's face table. */
        fun faceOff() {
            val live = face
            if (live != null) {
                // The end line records the clock and the layout in force at the end. It is written
                // before the track is told to finish.
                journal.faceLine("[\"faceEnd\",${tMs()},\"$faceMode\"]")
            }
            live?.finish()
        }

        /**
         * Wait for any face take to seal. On a normal finish in the current
         * generation the wait runs in its own scope; otherwise it is bounded.
         * Returns whether the track sealed.
         */
        internal suspend fun sealFace(normal: Boolean): Boolean {
            val owned = face ?: return true
            // An abnormal finish, or a superseded generation, gets the 750 ms cap so teardown
            // cannot hang on a stuck face track.
            return if (normal && lifetime.snapshot.generation == generation) {
                coroutineScope { sealFaceWithLoss(this@VoiceoverSession, this@Recording, owned) }
            } else {
                sealFaceBounded(owned)
            }
        }

        /** Waits at most 750 ms for the face track to seal. */
        internal suspend fun sealFaceBounded(owned: FaceTrackRecorder): Boolean =
            withTimeoutOrNull(750) { owned.sealed.await(); true } ?: false

        /** Shared voice-note clock, ms. */
        fun tMs(): Long = recorder.tMs()

        /**
         * Log a timeline fact stamped at the shared clock. Ignored once the
         * lifetime no longer admits this generation.
         */
        fun log(block: (VoiceoverTimelineBuilder, Long) -> Unit) {
            // Facts arriving after the generation is fenced are dropped without being stamped.
            if (!lifetime.check(generation)) return
            // The builder is shared by log, timelineFull and finish across threads, so every
            // access holds its lock.
            synchronized(builder) { block(builder, recorder.tMs()) }
        }

        /** Whether the timeline is full. */
        val timelineFull: Boolean get() = synchronized(builder) { builder.full }

        /**
         * Finish: the timeline flushes, the face track ends and the recorder
         * stops.
         */
        fun finish(interruption: VoiceoverInterruption? = null) {
            // When the lifetime refuses the finish, the call does nothing and its interruption is
            // dropped.
            if (!lifetime.finish(generation)) return
            reason = interruption
            // The order matters: the timeline flushes and the face end is stamped while the
            // recorder clock still runs, then the recorder stops.
            synchronized(builder) { builder.flushAll() }
            faceOff()
            recorder.finish()
        }

        /** The run's outcome. */
        val saved: Deferred<VoiceoverFinalizer.Result> get() = outcome

        /** Why this run was interrupted, if it was. */
        internal fun interruption(): VoiceoverInterruption? = reason

        internal fun startWatch(job: Job) {
            watch = job
        }

        internal fun stopWatch() {
            watch?.cancel()
        }
    }

    /** The start call's answer. */
    sealed interface Start {
        data class Started(val recording: Recording) : Start

        /** Nothing was started; [storage] marks a refusal for low storage. */
        data class Refused(val storage: Boolean = false) : Start
    }

    /**
     * Start a voice-over on [scope]; the answer is delivered through the
     * returned `Deferred`.
     */
    fun begin(
        generation: Long,
        run: RunKey,
        cameraId: String,
        seed: VoiceoverEvent.At,
    ): Deferred<Start> = scope.async { start(generation, run, cameraId, seed) }

    // Steps run in a fixed order: admission, draft, lease, microphone, encoder, journal, attach,
    // recorder start, running. Admission is re-checked between steps, and each refusal releases
    // whatever was taken before it.
    suspend fun start(
        generation: Long,
        run: RunKey,
        cameraId: String,
        seed: VoiceoverEvent.At,
    ): Start {
        if (!lifetime.check(generation)) return refused("not admitted")
        val key = VoiceoverKey(run.riderId, run.clip.sessionId, run.clip.runId, UUID.randomUUID().toString())
        // Mark the key as being written before its draft exists.
        finalizer.writing(key)
        val stem: String = try {
            val pair = store.createDraft(run, cameraId, seed.copy(0L), key.id)
            pair.second
        } catch (cancel: CancellationException) {
            // CancellationException is an IllegalStateException, so it must be caught before the
            // generic Exception clause. Otherwise cancellation would become a refusal. The writing
            // mark is cleared before rethrowing.
            finalizer.written(key)
            throw cancel
        } catch (loud: VoiceoverStorageFull) {
            finalizer.written(key)
            // A full volume refuses for storage.
            return refused("low storage", storage = true)
        } catch (failure: Exception) {
            // Any other draft failure is undone through the finalizer. A full volume is reported
            // as a storage refusal instead.
            return startUndo(key, "draft not created (${failure.javaClass.simpleName})")
        }
        if (!lifetime.check(generation)) return startUndo(key, "not admitted after the draft")
        val hold = lease.tryAcquire(
            { !lifetime.admits() },
            { lifetime.lose("capture") },
        ) ?: run {
            // The reason is read after the refusal and serves only the log.
            val reason = when {
                lease.quarantined -> "encoder lease quarantined"
                lease.held -> "encoder lease held"
                else -> "encoder lease refused (not admitted or within the revoke grace)"
            }
            return startUndo(key, reason)
        }
        if (!lifetime.check(generation)) {
            hold.release()
            return startUndo(key, "not admitted after the lease")
        }
        // The lease is released before a microphone refusal is reported.
        val owner = microphone.tryReserve { lifetime.check(generation) } ?: run {
            hold.release()
            val reason = when {
                microphone.quarantined -> "microphone quarantined"
                microphone.owned -> "microphone still owned"
                else -> "microphone reservation lost to priority"
            }
            return startUndo(key, reason)
        }
        // The encoder is prepared only while both the lease and the microphone are held.
        return when (val prepared = encoder()) {
            is VoiceoverPrepared.Ready -> {
                val encoder = prepared.encoder
                if (!lifetime.check(generation)) {
                    return startRefusePrepared(encoder, owner, hold, key, "not admitted after preparation")
                }
                val (audio, events) = files(stem)
                val journal = try {
                    VoiceoverJournal(events)
                } catch (failure: Exception) {
                    return startRefusePrepared(
                        encoder, owner, hold, key,
                        "journal not opened (${failure.javaClass.simpleName})",
                    )
                }
                val outcome = CompletableDeferred<VoiceoverFinalizer.Result>()
                lateinit var recording: Recording
                val release = ReleaseAnswer()
                val recorder = recorderFactory(
                    encoder,
                    audio,
                    journal,
                    { success ->
                        if (success) {
                            // On a confirmed release, ownership returns normally. Otherwise both
                            // stay quarantined.
                            microphone.released(owner)
                            hold.release()
                        } else {
                            // Release not confirmed: the microphone state is
                            // unknown, so quarantine it and the lease.
                            microphone.quarantine(owner)
                            lease.quarantine("voiceover codec release failed")
                        }
                        // The answer comes after microphone and lease ownership are settled, so a
                        // lifetime release wait never resumes while either is still held.
                        release.answer(success)
                    },
                    { done ->
                        recording.stopWatch()
                        // A failure of the current generation fences the lifetime
                        // before the finish is handed to the session scope.
                        val runAlone = !done.normal && lifetime.snapshot.generation == generation
                        // The lifetime is fenced here, on the callback's thread, before the
                        // launched coroutine runs. A new generation cannot be admitted while the
                        // finish is still pending.
                        if (runAlone) lifetime.lose("failure")
                        scope.launch {
                            finishRecording(
                                recording = recording,
                                done = done,
                                generation = generation,
                                failedAlone = runAlone,
                                key = key,
                                outcome = outcome,
                            )
                        }
                    },
                    { limit ->
                        recording.finish(
                            when (limit) {
                                // The when is an expression, so it must stay exhaustive. Adding a
                                // Limit value will not compile until it is mapped.
                                VoiceoverRecorder.Limit.DURATION,
                                VoiceoverRecorder.Limit.BYTES,
                                -> VoiceoverInterruption.CAP
                                VoiceoverRecorder.Limit.WRITE_FAILED -> VoiceoverInterruption.STORAGE
                            },
                        )
                    },
                    { release.await(lifetime.releasing()) },
                )
                val builder = VoiceoverTimelineBuilder(
                    seed.copy(0L),
                    journal::append,
                )
                // The face track's own file sits beside the audio file.
                val faceFile = File(audio.parentFile, audio.name.removeSuffix(".aac") + ".face.mp4")
                recording = Recording(
                    key, generation, recorder, builder, outcome, release, faceFile, journal,
                )
                // Once attached, the lifetime owns teardown. It registers for the release answer
                // first, then loses the recorder. That is why later refusals call lose("capture")
                // instead of startUndo.
                val resource = VoiceoverLifetime.Resource { onReleased ->
                    release.await(onReleased)
                    recorder.lose()
                }
                // Later failures hand teardown to the lifetime through lose("capture").
                if (!lifetime.attach(generation, resource)) {
                    return refused("lifetime fenced before attach")
                }
                if (!lifetime.check(generation)) {
                    lifetime.lose("capture")
                    return refused("not admitted after attach")
                }
                try {
                    recorder.start { lifetime.check(generation) }
                } catch (failure: Exception) {
                    lifetime.lose("capture")
                    return refused("recorder not started (${failure.javaClass.simpleName})")
                }
                // The recorder has started by this point, so a refusal here still goes through the
                // lifetime.
                if (!lifetime.running(generation, VoiceoverLifetime.Kind.RECORDING)) {
                    lifetime.lose("capture")
                    return refused("not admitted at running")
                }
                // Check free storage periodically; stop for storage when it runs low.
                recording.startWatch(
                    scope.launch {
                        while (isActive) {
                            delay(STORAGE_CHECK_MS)
                            // 2_097_152 bytes is 2 MiB. The first check comes only after one full
                            // interval, not at start. The loop ends on cancellation from stopWatch
                            // or after the first low reading.
                            if (!capacity(2_097_152L)) {
                                recording.finish(VoiceoverInterruption.STORAGE)
                                break
                            }
                        }
                    },
                )
                Start.Started(recording)
            }
            is VoiceoverPrepared.Failed -> {
                // A failed cleanup leaves the microphone state unknown:
                // quarantine it and the lease.
                if (prepared.cleanupConfirmed) {
                    // A confirmed cleanup returns both. An unconfirmed one quarantines both before
                    // the draft is undone.
                    microphone.released(owner)
                    hold.release()
                } else {
                    microphone.quarantine(owner)
                    lease.quarantine("voiceover encoder cleanup failed")
                }
                startUndo(key, "encoder not prepared (${prepared.reason})")
            }
        }
    }

    /** The key is no longer being written; its finalizer runs, then the start
     *  is refused. */
    private suspend fun startUndo(key: VoiceoverKey, reason: String): Start {
        // The writing mark is cleared first, so the finalizer run sees the key as no longer being
        // written.
        finalizer.written(key)
        finalizer.run(key)
        return refused(reason)
    }

    /** A prepared encoder turned away: its release settles microphone and lease
     *  ownership, then the draft is undone. */
    private suspend fun startRefusePrepared(
        encoder: VoiceoverEncoder,
        owner: Long,
        hold: ImportEncoderLease.Hold,
        key: VoiceoverKey,
        reason: String,
    ): Start {
        // The release answer may arrive later. The draft is undone without waiting for it.
        encoder.release { success ->
            if (success) {
                microphone.released(owner)
                hold.release()
            } else {
                microphone.quarantine(owner)
                lease.quarantine("voiceover release failed")
            }
        }
        return startUndo(key, reason)
    }

    private fun refused(reason: String, storage: Boolean = false): Start {
        log("voiceover start refused: $reason")
        return Start.Refused(storage = storage)
    }

    /**
     * One-shot release answer shared by the recorder's release callback and the
     * lifetime's release wait. A waiter registered after the answer hears it
     * immediately; a second waiter is answered with true.
     */
    class ReleaseAnswer {
        private var result: Boolean? = null
        private var taken: Boolean = false
        private var waiter: ((Boolean) -> Unit)? = null

        fun await(callback: (Boolean) -> Unit) {
            val ready = synchronized(this) {
                // A second waiter, or any waiter after the result was handed out, is answered true
                // rather than the recorded result. Only the first taker hears the real value.
                if (taken || waiter != null) {
                    true
                } else {
                    val settled = result
                    if (settled != null) {
                        taken = true
                        settled
                    } else {
                        waiter = callback
                        // This returns from await itself, not just the lock block. The callback is
                        // stored without being called, and answer will call it later.
                        return
                    }
                }
            }
            // The callback runs outside the lock, so it may call back into this object without
            // deadlocking.
            callback(ready)
        }

        fun answer(success: Boolean) {
            val hearer = synchronized(this) {
                result = success
                val armed = waiter
                if (armed != null) {
                    waiter = null
                    taken = true
                    armed
                } else {
                    null
                }
            }
            // Outside the lock for the same reason. When no waiter is armed, the result is kept
            // for the next await.
            hearer?.invoke(success)
        }
    }
}
