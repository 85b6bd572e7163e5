/*
 * Mixes live talkers, a backlog of recorded voice messages (user-started or automatic late
 * playback) and queued speech into one track, with all stream state changed on a single owner
 * thread that drains a message queue. Public methods either block on the owner through onOwner or
 * post to it through postOnOwner, and close queues Stop behind earlier work. Anything that needs
 * playing calls ensurePumpOnOwner, which takes focus, starts the track and drives ticks that
 * decode backlog, speech and live audio into the mixer, write one mixed frame and end the pump
 * once nothing is left. Completion callbacks run on a separate bounded executor.
 */
package video.pose.app.chat

import android.media.AudioManager
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

// True for permanent and transient focus loss; a loss that allows
// ducking does not count.
fun isTalkFocusLoss(
    change: Int,
): Boolean {
    return (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) ||
        (change == AudioManager.AUDIOFOCUS_LOSS)
}

/**
 * Plays live talk, backlog and speech through one [TalkTrack]. Stream state is owned by a single
 * owner thread; a device-paced frame source may also write frames from its own thread.
 */

class TalkPlayer(
    private val decoders: TalkDecoderFactory,
    private val track: () -> TalkTrack,
    private val frames: TalkFrames,
    private val focus: TalkFocus? = null,
    private val clock: TalkClock = SystemTalkClock,
    private val mixer: TalkMixer = TalkMixer(),
    private val report: (String) -> Unit = {},
    private val onFailure: (String) -> Unit = {},
    private val onFocusLost: () -> Unit = {},
    private val raceProbe: ((String) -> Unit)? = null,
    private val speechGate: TalkSpeechGate = TalkSpeechGate { _, _, _, _, _ -> true },
    private val onSpeechDone: (String) -> Unit = {},
    private val promptGate: TalkSpeechGate = TalkSpeechGate { _, _, _, _, _ -> true },
    private val onPromptDone: (String) -> Unit = {},
    private val onPromptStarted: (String) -> Unit = {},
    /** Called when queued or playing speech is dropped, with the reason. */
    private val onSpeechDropped: (String, String) -> Unit = { _, _ -> },
    private val onBacklogItemDone: (String) -> Unit = {},
    /** Context handed back through [onOriginalPlaybackDone] for a live talker. */
    private val originalPlaybackContext: (String) -> Any? = { null },
    private val onOriginalPlaybackDone: (String, Any?) -> Unit = { _, _ -> },
    private val onTalkerDropped: (String, String) -> Unit = { _, _ -> },
    private val onTrackRouted: (String) -> Unit = {},
    private val onFirstPcm: (String) -> Unit = {},
    private val onAdmitted: (String) -> Unit = {},
    private val onBacklogItemStarted: (String) -> Unit = {},
    private val onBacklogItemDropped: (String, String) -> Unit = { _, _ -> },
    private val onLateRunStarted: () -> Unit = {},
    private val onLateRunEnded: () -> Unit = {},
    private val onBacklogRunEnded: () -> Unit = {},
    private val lateGate: TalkLateGate = TalkLateGate { _, _, _, _ -> true },
) : SpeechSink {
    // One recorded message to replay. Its chunks are decoded in order through a decoder opened for
    // the item. sentToReceiveMs and acceptedAtMs set its late ordering, age and deadline, and
    // groupId, generation and epoch are handed to the late gate.
    data class BacklogVoice(
        val id: String,
        val author: String,
        val chunks: List<ByteArray>,
        val voice: ChatEnvelope.Voice,
        /** Automatic late playback rather than user-started backlog. */
        val auto: Boolean = false,
        val sentToReceiveMs: Long = 0L,
        /** Receive-clock time the message was accepted. */
        val acceptedAtMs: Long = 0L,
        val durationMs: Long = 0L,
        val groupId: String = "",
        val generation: Long = 0L,
        val epoch: Long = 0L,
        val completionContext: Any? = null,
        val verifiedOriginal: Boolean = false,
    ) {
        /** Set once an interrupted item is requeued; a second interruption drops it. */
        internal var restarted = false
    }

    companion object {
        /**
         * Number of frames a device-paced pump writes back to back in one step when it starts,
         * before it settles to one frame per step.
         */
        const val PRIME_FRAMES = 8

        /** Budget for finishing a decoder's pending output before it is closed as stalled. */
        const val DECODER_FINALIZE_MS = 1_000L

        /** Capacity of the completion callback queue. */
        const val COMPLETION_QUEUE = 8

        /**
         * playBacklog keeps only the first 20 items left after withdrawn ids are filtered out; the
         * rest are discarded without a drop callback.
         */
        const val MAX_BACKLOG_ITEMS = 20

        /**
         * Counts the playing item plus the queued ones, so speak refuses a new item once ten are
         * held.
         */
        const val MAX_SPEECH_ITEMS = 10

        /**
         * A single speech item with more samples than this is refused outright, before any queue
         * or memory check.
         */
        const val SPEECH_MAX_PCM_SAMPLES = 2_880_000

        /** Allows one active and one prepared maximum end to end, never an unbounded stack. */
        const val SPEECH_MAX_TOTAL_SAMPLES = SPEECH_MAX_PCM_SAMPLES * 2

        /**
         * Silence kept between items: the speech and backlog gap deadlines are set to now plus
         * this, and nothing new starts before that deadline.
         */
        const val SPEECH_GAP_MS = 300L

        /** Longest wait for a written tail to be presented before it is abandoned. */
        const val SPEECH_TAIL_MAX_MS = 5_000L

        /** Bound on decode ticks waiting on the owner thread. */
        const val MAX_QUEUED_TICKS = 4

        /**
         * Number of ended talker ids that finishedIds remembers; past 64 the oldest id is evicted,
         * and a later chunk for it is no longer refused as late.
         */
        private const val FINISHED_FENCE = 64

        /** Withdrawn ids older than two minutes leave the fence. */
        const val DROPPED_FENCE_MS = 120_000L

        /**
         * Size cap on droppedMessageIds: expiry keeps removing the oldest entries while the map is
         * over this size, even ones younger than DROPPED_FENCE_MS.
         */
        const val DROPPED_FENCE_MAX = 20_000
        /**
         * How long close waits for the owner thread to finish its Stop sweep before reporting
         * owner_stuck and returning without abandoning focus or closing the track.
         */
        private const val OWNER_JOIN_MS = 2_000L
        /**
         * Mixer stream ids for the active backlog item and for speech; writeFrame treats
         * BACKLOG_ID as late audio only while lateBacklogActive is set.
         */
        const val BACKLOG_ID = "backlog"
        const val SPEECH_ID = "speech"
        /**
         * Refill targets in samples are frameSamples * 1000 / 10, i.e. 100 frames' worth; with
         * 480-sample frames that is 48,000 buffered samples.
         */
        private const val BACKLOG_REFILL_MS = 1_000
        private const val SPEECH_REFILL_MS = 1_000
    }

    // Owner-queue messages: Run carries a body and an optional latch counted down after it runs,
    // and Stop ends the loop after a final sweep.
    private sealed interface Message
    private object Stop : Message
    private class Run(val body: () -> Unit, val done: CountDownLatch?) : Message
    // DECODE only advances streams because a device-paced source writes frames itself; COMBINED
    // decodes and then writes a frame on the owner.
    private enum class TickKind { DECODE, COMBINED }

    // Guards closed, owner creation and enqueueing together, so close can set closed and queue
    // Stop without any Run slipping in behind it.
    private val lifecycle = Any()
    // Unbounded FIFO; its order is what makes awaitOwner a barrier and puts Stop after every
    // earlier submission.
    private val messages = LinkedBlockingQueue<Message>()
    @Volatile private var owner: Thread? = null
    @Volatile private var closed = false

    // Caps pending ticks at MAX_QUEUED_TICKS; while all credits are taken, a new tick is skipped
    // instead of piling up behind a slow owner.
    private val ticksQueued = TickCredit(MAX_QUEUED_TICKS)
    // Created on first use and kept across pump sessions; the pump only stops it, and only close
    // closes it.
    @Volatile private var openedTrack: TalkTrack? = null
    private var routePreference: TalkRoutePreference = TalkRoutePreference.HEADSET_IF_CONNECTED
    // A concurrent map because writeFrame and announceFirstAudio read it from the frame source's
    // thread while the owner adds and removes talkers.
    private val talkers = ConcurrentHashMap<String, TalkerState>()
    // Talker ids that were dropped or retired, in insertion order, so eviction removes the oldest;
    // liveOnOwner refuses chunks for ids in it.
    private val finishedIds = LinkedHashSet<String>()
    // Withdrawn message id mapped to its withdrawal time, in insertion order so expiry can stop at
    // the first entry that is young enough.
    private val droppedMessageIds = LinkedHashMap<String, Long>()
    // Backlog state: the waiting items, the active item with its decoder and next chunk index, and
    // its end-of-decoding flags, all reset by finishBacklogItemOnOwner.
    private val backlogQueue = ArrayDeque<BacklogVoice>()
    private var backlogItem: BacklogVoice? = null
    private var backlogDecoder: TalkDecoder? = null
    private var backlogChunk = 0
    private var backlogEndRequested = false
    private var backlogDecoderEnded = false
    // Set once the backlog decoder yields any non-empty PCM; a completion without decoded audio is
    // never reported as a proven original.
    private var backlogOriginalPcm = false
    /** False once backlog audio was muted or suppressed. */
    @Volatile private var backlogOriginalAudible = true
    // Reason recorded when the decoder's end request, drain or finalize budget fails;
    // stepBacklogOnOwner then drops the item instead of completing it.
    private var backlogEndFailure: String? = null
    // Whether a user-started run or a late run is in progress, so onBacklogRunEnded and
    // onLateRunEnded fire once, when the last item of that kind leaves.
    private var manualRun = false
    private var lateRun = false
    // The late chime is pushed once per late run and only cleared when the run settles, so
    // consecutive late items share one cue.
    private var lateChimed = false
    // Zero means no gap pending; a manual item that has drained sets it once and completes only
    // after it passes.
    private var backlogGapUntilMs = 0L
    private var backlogFinalizeAtMs = 0L
    // framesWritten at the moment the backlog item fully drained; a proven completion needs the
    // track to have presented at least this many frames.
    private var backlogOriginalTailFrames = -1L
    // Tail boundary for late completion, -1 when none; a set value also makes an interruption drop
    // the item instead of requeueing it.
    private var backlogTailFrames = -1L
    private var backlogTailSinceMs = 0L

    // Frames written since the pump started; the frame source's thread may write frames too.
    private val framesWritten = AtomicLong(0)
    // Stream ids whose first mixed audio has already been handled in this pump session; it is
    // cleared when a new pump starts.
    private val firstAudioAnnounced = HashSet<String>()
    /** Set while a recall stops and restarts the track. */
    @Volatile private var devicePaused = false
    /** [framesWritten] after the last frame carrying output other than late backlog; 0 when none. */
    @Volatile private var foreignAudioFrames = 0L
    /** Whether the active backlog item is automatic late playback. */
    @Volatile private var lateBacklogActive = false

    private val speechQueue = ArrayDeque<QueuedSpeech>()
    private var speechItem: QueuedSpeech? = null
    // Next sample index of the active speech item still to be pushed into the speech stream.
    private var speechOffset = 0
    // Sum of samples of all queued and active speech: speak adds each item's size, completion and
    // drops subtract it, and clearing resets it to zero.
    private var speechPreparedSamples = 0
    private var speechChimePending = false
    private var speechGapUntilMs = 0L
    // Passed to TalkPolicy when deciding whether speech or late items may start, so local talking
    // interrupts them.
    private var selfTalking = false
    /** Tail-completion boundary in [framesWritten]; -1 when no utterance is awaiting presentation. */
    private var speechTailFrames = -1L
    private var speechTailItem: QueuedSpeech? = null
    private var speechTailSinceMs = 0L

    // Set from the caller's thread by stopAll and close before the owner runs its sweep, so
    // pumpStep and ticks stop writing frames promptly; a new pump clears it.
    @Volatile private var stopRequested = false
    @Volatile private var pumping = false
    // Priming frames still owed by pumpStep; only a device-paced pump sets it to PRIME_FRAMES.
    @Volatile private var primeFramesLeft = 0

    // One daemon thread with a queue of eight keeps completion callbacks off the owner thread;
    // execute throws RejectedExecutionException when the queue is full or after shutdown, and the
    // dispatchers report that as done_dropped.
    private val completions = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(COMPLETION_QUEUE),
    ) { runnable -> Thread(runnable, "pose-talk-done").apply { isDaemon = true } }

    init {
        // Reports per-stream statistics whenever the mixer says a stream has ended.
        mixer.setOnStreamEnded { id, stats ->
            reportSafe("event=talk stream talker=$id ${stats.summary()}")
        }
    }

    // Track underrun count when each stream first contributed, for per-stream stats.
    private val streamUnderrunBase = HashMap<String, Long?>()
    // Ids whose underrun baseline has been taken; a separate set is needed because the recorded
    // baseline itself may be null.
    private val streamUnderrunNoted = HashSet<String>()

    // Expires the fence first, so a withdrawal older than DROPPED_FENCE_MS no longer refuses the
    // id.
    private fun droppedOnOwnerFence(id: String, now: Long): Boolean {
        expireFenceOnOwner(now)
        return droppedMessageIds.containsKey(id)
    }

    // Walks from the oldest entry and stops at the first one that is both younger than
    // DROPPED_FENCE_MS and within the size cap. With 20,001 young entries, only the oldest is
    // removed.
    private fun expireFenceOnOwner(now: Long) {
        val iter = droppedMessageIds.entries.iterator()
        while (iter.hasNext()) {
            val entry = iter.next()
            if (now - entry.value < DROPPED_FENCE_MS && droppedMessageIds.size <= DROPPED_FENCE_MAX) {
                break
            }
            iter.remove()
        }
    }

    // Caller must hold lifecycle. The owner thread is created lazily on the first submission, as a
    // daemon, and the same thread is reused for later submissions.
    private fun ensureOwnerLocked(): Thread {
        owner?.let { return it }
        return Thread({ ownerLoop() }, "pose-talk-player").apply {
            isDaemon = true
            start()
            owner = this
        }
    }

    // Interrupts are ignored and only Stop ends the loop. A Run's exception is swallowed and its
    // latch is still counted down, so a blocked caller is always released.
    private fun ownerLoop() {
        while (true) {
            val msg = try {
                messages.take()
            } catch (_: InterruptedException) {
                continue
            }
            when (msg) {
                is Run -> {
                    try {
                        msg.body()
                    } catch (_: Throwable) {
                        // A queued action is best-effort; its caller owns any recovery it needs.
                    }
                    msg.done?.countDown()
                }
                Stop -> {
                    try {
                        stopAllOnOwner()
                    } catch (_: Throwable) {
                        // Cleanup is best-effort.
                    }
                    return
                }
            }
        }
    }

    // Runs body inline when already on the owner, which avoids waiting on its own queue. Otherwise
    // it enqueues under lifecycle and blocks until the owner ran it, returning fallback once
    // closed.
    private fun <T> onOwner(fallback: T, body: () -> T): T {
        if (Thread.currentThread() === owner) return body()
        val done = CountDownLatch(1)
        val result = AtomicReference<T>()
        val failure = AtomicReference<Throwable?>()
        synchronized(lifecycle) {
            if (closed) return fallback
            ensureOwnerLocked()
            raceProbe?.let { runCatching { it("submit") } }
            messages.add(
                Run(
                    {
                        try {
                            result.set(body())
                        } catch (t: Throwable) {
                            failure.set(t)
                        }
                    },
                    done
                )
            )
        }
        // The wait has no timeout; a body's exception was caught on the owner and is rethrown here
        // in the caller.
        done.await()
        failure.get()?.let { throw it }
        return result.get()
    }

    // Fire-and-forget version of onOwner: returns false once closed, otherwise true as soon as the
    // body is queued.
    private fun postOnOwner(body: () -> Unit): Boolean {
        synchronized(lifecycle) {
            if (closed) return false
            ensureOwnerLocked()
            raceProbe?.let { runCatching { it("submit") } }
            messages.add(Run(body, null))
            return true
        }
    }

    /** Test barrier for side effects a public coordinator method has queued on this owner. */
    internal fun awaitOwner() {
        // An empty Run queued behind earlier posts returns only after they have all run, because
        // the queue is FIFO.
        if (Thread.currentThread() === owner) return
        onOwner(Unit) {}
    }

    // Counts the active item as well as queued ones; returns 0 once closed.
    internal fun backlogQueued(): Int =
        onOwner(0) { backlogQueue.size + if (backlogItem != null) 1 else 0 }

    internal fun preparedSamples(): Int = onOwner(0) { speechPreparedSamples }

    fun live(talkerId: String, payload: ByteArray, voice: ChatEnvelope.Voice, idx: Int): Boolean =
        onOwner(false) { liveOnOwner(talkerId, payload, voice, idx) }

    /** Posts a live chunk to the owner without waiting for it; false once the player is closed. */
    fun livePosted(talkerId: String, payload: ByteArray, voice: ChatEnvelope.Voice, idx: Int): Boolean =
        postOnOwner { liveOnOwner(talkerId, payload, voice, idx) }

    fun ended(talkerId: String, expectedChunks: Int? = null, completeOriginal: Boolean = false) =
        onOwner(Unit) { endedOnOwner(talkerId, expectedChunks, completeOriginal) }

    fun playBacklog(items: List<BacklogVoice>) = onOwner(Unit) { playBacklogOnOwner(items) }

    fun queueLate(voice: BacklogVoice): Boolean = queueLate(listOf(voice)).single()

    /** Admits each voice as automatic late playback; one result per voice. */
    fun queueLate(voices: List<BacklogVoice>): List<Boolean> =
        onOwner(voices.map { false }) { queueLateOnOwner(voices) }

    fun stopBacklog() = onOwner(Unit) { stopBacklogOnOwner() }

    // An empty set succeeds without touching the owner; otherwise the withdrawal is posted and
    // only its queuing is reported.
    fun dropMessages(ids: Set<String>): Boolean {
        if (ids.isEmpty()) return true
        return postOnOwner { dropMessagesOnOwner(ids) }
    }

    override fun speak(item: SpeechItem): Boolean = onOwner(false) { speakOnOwner(item) }

    /** Drops all queued and playing speech. */
    fun stopSpeech() = onOwner(Unit) { clearSpeechOnOwner() }

    /** Marks the local user as talking; the mixer is self-muted meanwhile. */
    fun setSelfTalking(talking: Boolean) = onOwner(Unit) {
        selfTalking = talking
        mixer.setSelfMuted(talking)
        // Audio played while self-talking is not a full original playback.
        if (talking) {
            // Every current talker loses its full-original status, so none of them can later
            // report a verified original playback.
            talkers.values.forEach { it.fullOriginalPrefix = false }
            backlogOriginalAudible = false
        }
    }

    internal fun speechQueued(): Int =
        onOwner(0) { speechQueue.size + if (speechItem != null) 1 else 0 }

    // Volatile because writeFrame reads it on the frame source's thread while setGain writes it on
    // the owner.
    @Volatile private var gain = 1.0f

    fun setGain(value: Float) {
        onOwner(Unit) {
            // Clamped to the unit range: 1.5 becomes 1.0 and -0.2 becomes 0.0, and zero then
            // counts as muted.
            gain = value.coerceIn(0f, 1f)
            // Audio played at zero gain is not a full original playback.
            if (gain <= 0f) {
                talkers.values.forEach { it.fullOriginalPrefix = false }
                backlogOriginalAudible = false
            }
            runCatching { openedTrack?.setGain(gain) }
        }
    }

    fun setRoute(preference: TalkRoutePreference) {
        onOwner(Unit) {
            routePreference = preference
            runCatching { openedTrack?.preferSpeaker(preference == TalkRoutePreference.PHONE_SPEAKER) }
        }
    }

    // Created once and then reused. A new track gets the current gain and route, so settings made
    // before any track existed still take effect.
    private fun ensureTrackOnOwner(): TalkTrack {
        openedTrack?.let { return it }
        return track().also { t ->
            openedTrack = t
            runCatching { t.setGain(gain) }
            runCatching { t.preferSpeaker(routePreference == TalkRoutePreference.PHONE_SPEAKER) }
        }
    }

    fun stopAll() {
        // No-op when closed or when no owner was ever started, which avoids creating an owner
        // thread just to stop nothing.
        val running = synchronized(lifecycle) { !closed && owner != null }
        if (!running) return
        // Flag and track stop happen on the caller's thread before the blocking sweep, so frame
        // writing halts even while the owner is busy.
        stopRequested = true
        runCatching { openedTrack?.stop() }
        onOwner(Unit) { stopAllOnOwner() }
    }

    fun focusLost() {
        // Posted without waiting; the sweep runs before onFocusLost, and a failing callback is
        // only reported.
        postOnOwner {
            stopAllOnOwner()
            reportSafe("event=talk focus lost")
            runCatching { onFocusLost() }
                .onFailure { reportSafe("event=talk focus_callback failed") }
        }
    }

    fun close() {
        // Marking closed under lifecycle makes every later public call return its fallback, and
        // Stop is queued behind all work already submitted.
        val ownerThread = synchronized(lifecycle) {
            if (closed) return
            closed = true
            owner.also {
                raceProbe?.let { runCatching { it("close") } }
                // Close is ordered after earlier work and before any later public method.
                if (it != null) messages.add(Stop)
            }
        }
        // The track and completion executor are stopped from the caller's thread at once, without
        // waiting for the owner's Stop.
        stopRequested = true
        runCatching { openedTrack?.stop() }
        shutdownCompletions()
        // If no owner thread was ever started there is no sweep to wait for, so focus and track
        // are released directly.
        if (ownerThread == null) {
            runCatching { focus?.abandon() }
            runCatching { openedTrack?.close() }
            return
        }
        // A join from the owner thread itself is skipped, since a thread cannot wait for itself to
        // end.
        runCatching {
            if (Thread.currentThread() !== ownerThread) {
                ownerThread.join(OWNER_JOIN_MS)
            }
        }
        // Focus and track are released only after the owner ended, so its Stop sweep never runs
        // against a closed track.
        if (ownerThread.isAlive) {
            reportSafe("event=talk owner_stuck")
            return
        }
        synchronized(lifecycle) {
            if (owner === ownerThread) owner = null
        }
        runCatching { focus?.abandon() }
        runCatching { openedTrack?.close() }
    }

    // --- ordered intake -------------------------------------------------------------------

    private fun liveOnOwner(talkerId: String, payload: ByteArray, voice: ChatEnvelope.Voice, idx: Int): Boolean {
        // A talker id in finishedIds was already dropped or retired, so this chunk is refused
        // rather than opening a new stream for it.
        if (talkerId in finishedIds) {
            // A chunk after the talker's end must not reopen it.
            reportSafe("event=talk late chunk after end talker=$talkerId")
            runCatching { onTalkerDropped(talkerId, "late chunk after end") }
            return false
        }
        // FULL refuses the talker, ADMITTED fires onAdmitted, and any other admission result
        // continues without a callback.
        when (mixer.admit(talkerId)) {
            TalkMixer.Admission.FULL -> {
                reportSafe("event=talk live_refused full talker=$talkerId")
                runCatching { onTalkerDropped(talkerId, "mix full") }
                return false
            }
            TalkMixer.Admission.ADMITTED -> runCatching { onAdmitted(talkerId) }
            else -> {}
        }
        // State is created on the talker's first chunk, and its completion context is captured
        // once at that moment.
        val state = talkers.getOrPut(talkerId) {
            TalkerState(completionContext = originalPlaybackContext(talkerId))
        }
        // After the end was signalled, chunks are refused until the talker is retired and fenced.
        if (state.inputEnded) return false
        // Any gap, repeat or non-zero first index clears the full-original flag: chunks 0, 1, 3
        // clear it at 3, and nextOriginalChunk becomes 4.
        if (idx != state.nextOriginalChunk) state.fullOriginalPrefix = false
        state.nextOriginalChunk = idx + 1
        // The decoder opens on the first chunk seen; the stream's second argument is true only
        // when that chunk has index 0.
        val decoder = state.decoder ?: openDecoder(talkerId, TalkVoiceStream(voice, idx == 0))?.also {
            state.decoder = it
        }
        if (decoder == null) {
            dropOnOwner(talkerId, "decoder open failed")
            return false
        }
        try {
            // Decoded PCM is pushed into the talker's mixer stream through the callback during
            // this call.
            decoder.decode(payload) { pcm -> mixer.push(talkerId, pcm) }
        } catch (t: Throwable) {
            dropOnOwner(talkerId, "decode failed ${describe(t)}")
            return false
        }
        val now = clock.nowMs()
        if (state.startedAtMs == 0L) state.startedAtMs = now
        state.lastDataAtMs = now
        // A non-null result is the reason the pump could not start; the talker is then dropped
        // with that reason.
        ensurePumpOnOwner()?.let {
            dropOnOwner(talkerId, it)
            return false
        }
        return true
    }

    private fun endedOnOwner(talkerId: String, expectedChunks: Int?, completeOriginal: Boolean) {
        val state = talkers[talkerId] ?: return
        if (state.inputEnded) return
        // Set only when the caller asks for it and the expected count matches the next index:
        // expectedChunks 5 with chunks 0 to 4 gives true, and 4 or null gives false.
        state.completeOriginalEnd = completeOriginal &&
            expectedChunks != null && expectedChunks > 0 && expectedChunks == state.nextOriginalChunk
        state.inputEnded = true
        // The decoder gets DECODER_FINALIZE_MS to finish before finishEndedOnOwner closes it as
        // stalled.
        state.finalizeAtMs = clock.nowMs() + DECODER_FINALIZE_MS
        mixer.stream(talkerId)?.flush()
        requestDecoderEndOnOwner(talkerId, state)
    }

    private fun requestDecoderEndOnOwner(talkerId: String, state: TalkerState) {
        val decoder = state.decoder
        // Without a decoder there is nothing to finish, so the talker counts as decoder-ended
        // right away.
        if (decoder == null) {
            state.decoderEnded = true
            return
        }
        // A failed end request marks the decoder failed, which later rules out a verified original
        // completion.
        try {
            decoder.requestEnd { pcm -> mixer.push(talkerId, pcm) }
        } catch (t: Throwable) {
            reportSafe("event=talk decoder end failed talker=$talkerId ${describe(t)}")
            state.decoderFailed = true
            state.decoderEnded = true
        }
    }

    private fun dropMessagesOnOwner(ids: Set<String>) {
        val now = clock.nowMs()
        ids.forEach {
            // Removing before putting moves a repeated id to the newest position with a fresh
            // time, so it expires last.
            droppedMessageIds.remove(it)
            droppedMessageIds[it] = now
        }
        expireFenceOnOwner(now)
        var i = 0
        // Removes withdrawn items in place, keeping the index whenever it removes one; each
        // removal reports a drop.
        while (i < backlogQueue.size) {
            val queued = backlogQueue[i]
            if (queued.id !in ids) {
                i += 1
                continue
            }
            backlogQueue.removeAt(i)
            droppedOnOwner(queued, "withdrawn")
        }
        // The active backlog item is finished without completion, reported as withdrawn, and
        // followed by a gap before the next item.
        backlogItem?.takeIf { it.id in ids }?.let {
            finishBacklogItemOnOwner()
            droppedOnOwner(it, "withdrawn")
            backlogGapUntilMs = now + SPEECH_GAP_MS
        }
        // Run-end callbacks fire here when the withdrawal removed the last automatic or manual
        // item.
        settleLateRunOnOwner()
        settleManualRunOnOwner()
        i = 0
        while (i < speechQueue.size) {
            val queued = speechQueue[i]
            if (queued.item.id !in ids) {
                i += 1
                continue
            }
            speechQueue.removeAt(i)
            speechDroppedOnOwner(queued, "withdrawn")
        }
        speechItem?.takeIf { it.item.id in ids }?.let {
            finishSpeechItemOnOwner()
            speechDroppedOnOwner(it, "withdrawn")
            speechGapUntilMs = now + SPEECH_GAP_MS
        }
    }

    // --- backlog ---------------------------------------------------------------------------

    private fun playBacklogOnOwner(items: List<BacklogVoice>) {
        // Replacing skips settling the manual run, so a run still in progress does not report its
        // end between the old and new items.
        stopBacklogOnOwner("replaced", settleManual = false)
        val now = clock.nowMs()
        // Withdrawn ids are filtered before the cap is applied.
        backlogQueue.addAll(items.filterNot { droppedOnOwnerFence(it.id, now) }.take(MAX_BACKLOG_ITEMS))
        if (backlogQueue.isNotEmpty()) manualRun = true
        // When focus or the track cannot start, the new backlog is stopped right away and the
        // settle below ends the run.
        if (backlogQueue.isNotEmpty() && ensurePumpOnOwner() != null) {
            stopBacklogOnOwner("focus refused")
        }
        settleManualRunOnOwner()
    }

    private fun stopBacklogOnOwner(reason: String = "stopped", settleManual: Boolean = true) {
        backlogQueue.clear()
        // Queued items are cleared without callbacks; only an active automatic item is reported
        // dropped, and an active manual item is finished without completion.
        val auto = backlogItem?.takeIf(BacklogVoice::auto)
        finishBacklogItemOnOwner()
        auto?.let { droppedOnOwner(it, reason) }
        settleLateRunOnOwner()
        if (settleManual) settleManualRunOnOwner()
    }
    private fun queueLateOnOwner(voices: List<BacklogVoice>): List<Boolean> {
        val now = clock.nowMs()
        // Each voice is judged in turn, so earlier admissions in the same list count toward later
        // duplicate and capacity checks.
        val result = voices.map { admitLateOnOwner(it, now) }
        // If the pump cannot start, the whole backlog is stopped, including earlier late items,
        // and every voice reports false.
        if (result.any { it } && ensurePumpOnOwner() != null) {
            stopBacklogOnOwner("focus refused")
            return voices.map { false }
        }
        return result
    }

    private fun admitLateOnOwner(voice: BacklogVoice, now: Long): Boolean {
        // A voice with no chunks is refused.
        if (voice.chunks.isEmpty()) return false
        // User-started backlog keeps the player until it ends; late items are refused meanwhile.
        if (backlogItem?.auto == false || backlogQueue.any { !it.auto }) {
            reportSafe("event=talk late refused user_backlog id=${voice.id}")
            return false
        }
        // Duplicates of the active or a queued id are refused silently.
        if (backlogItem?.id == voice.id || backlogQueue.any { it.id == voice.id }) return false
        if (droppedOnOwnerFence(voice.id, now)) return false
        // At most eight late items active or waiting.
        if (backlogQueue.size + (if (backlogItem != null) 1 else 0) >= TalkPolicy.MAX_LATE_ITEMS) {
            reportSafe("event=talk late full id=${voice.id}")
            return false
        }
        val candidate = if (voice.auto) voice else voice.copy(auto = true)
        if (!lateGateAllows(candidate)) {
            reportSafe("event=talk late refused gated id=${candidate.id}")
            return false
        }
        // Before the run's chime has played, the fit check includes 200 ms for the cue.
        if (!lateFitsOnOwner(candidate, now, withCue = !lateChimed)) {
            reportSafe("event=talk late refused stale id=${candidate.id} age=${lateAgeOf(candidate, now)}")
            return false
        }
        // Queue by estimated send time; requeued items keep their place at the front.
        val sendCohort = candidate.acceptedAtMs - candidate.sentToReceiveMs
        // Inserted before the first non-restarted item with a later estimated send time: queue [A
        // at 100, B at 300] plus C at 200 gives [A, C, B], and equal times keep arrival order.
        val lateBoundary = backlogQueue.indexOfFirst {
            !it.restarted && it.acceptedAtMs - it.sentToReceiveMs > sendCohort
        }.takeIf { it >= 0 } ?: backlogQueue.size
        backlogQueue.add(lateBoundary, candidate)
        // onLateRunStarted fires only for the first admission of a run.
        if (!lateRun) {
            lateRun = true
            runCatching { onLateRunStarted() }
        }
        reportSafe("event=talk late queued id=${candidate.id} age=${lateAgeOf(candidate, now)}")
        return true
    }

    /** Owner-thread terminal sweep for stop and close. */
    private fun stopAllOnOwner() {
        // Talkers are dropped with no reason, so they are fenced without an onTalkerDropped
        // callback.
        talkers.keys.toList().forEach { dropOnOwner(it, null) }
        stopBacklogOnOwner("stopped")
        clearSpeechOnOwner()
        endPumpOnOwner()
    }

    // --- pump ------------------------------------------------------------------------------

    private fun ensurePumpOnOwner(): String? {
        // A running pump is reused, and focus is requested only when a session starts.
        if (pumping) return null
        // No focus object counts as granted, and a throwing request counts as refused.
        val focused = runCatching { focus?.request() ?: true }.getOrElse { false }
        if (!focused) {
            reportSafe("event=talk focus refused")
            return "focus refused"
        }
        try {
            ensureTrackOnOwner().also { opened ->
                opened.start()
                runCatching { opened.routedDescription() }.getOrNull()
                    ?.let { route -> runCatching { onTrackRouted(route) } }
            }
        } catch (t: Throwable) {
            reportSafe("event=talk start failed ${describe(t)}")
            runCatching { onFailure("start: ${describe(t)}") }
            // Balance the focus request made for this start attempt.
            runCatching { focus?.abandon() }
            runCatching { frames.stop() }
            return "track start failed"
        }
        // The pump counts as running only after the track started, and each session starts with
        // fresh counters and tails.
        pumping = true
        stopRequested = false
        devicePaused = false
        framesWritten.set(0L)
        foreignAudioFrames = 0L
        // A new pump session starts a fresh frame count; older tails no longer apply.
        speechTailFrames = -1L
        speechTailItem = null
        speechTailSinceMs = 0L
        backlogTailFrames = -1L
        backlogTailSinceMs = 0L
        firstAudioAnnounced.clear()
        // A device-paced source writes frames itself after priming the track; otherwise the
        // metronome queues combined ticks on the owner.
        primeFramesLeft = if (frames.devicePaced) PRIME_FRAMES else 0
        // The step callback decides who writes frames: pumpStep writes them itself, while
        // metronomeStep only queues combined ticks on the owner.
        frames.start(if (frames.devicePaced) ::pumpStep else ::metronomeStep)
        return null
    }

    /**
     * Device-paced step on the frame source's thread: queues a decode tick and writes one frame,
     * or the priming frames first.
     */
    internal fun pumpStep(): Boolean {
        // Runs on the frame source's thread; returning false tells the source to stop calling.
        if (!pumping) return false
        // Decoding is queued to the owner on every step, but it is skipped when all tick credits
        // are taken, and the frame is written regardless.
        postDecodeTick()
        // While stopping or paused for a recall no frame is written, but the current pumping value
        // is still returned.
        if (!pumping || stopRequested || devicePaused) return pumping
        val opened = openedTrack ?: return pumping
        try {
            // All owed priming frames are written in this one step unless a stop, pause or pump
            // end intervenes.
            if (primeFramesLeft > 0) {
                while (primeFramesLeft > 0 && pumping && !stopRequested && !devicePaused) {
                    primeFramesLeft--
                    writeFrame(opened)
                }
                // Priming owed at a stop is discarded, so a later session does not inherit it.
                if (stopRequested) primeFramesLeft = 0
            } else {
                writeFrame(opened)
            }
        } catch (t: Throwable) {
            // State belongs to the owner, so this failure's cleanup is posted there.
            trackFailed(t, fromPump = true)
            return false
        }
        return pumping
    }

    /** Metronome step: queues a combined decode-and-write tick on the owner. */
    internal fun metronomeStep(): Boolean {
        if (!pumping) return false
        postDecodeTick(TickKind.COMBINED)
        return pumping
    }

    private fun postDecodeTick(kind: TickKind = TickKind.DECODE): Boolean {
        if (!pumping) return false
        // With four ticks pending the call returns false and queues nothing.
        if (!ticksQueued.tryAcquire()) return false
        val posted = postOnOwner {
            try {
                when (kind) {
                    TickKind.DECODE -> decodeTickOnOwner()
                    TickKind.COMBINED -> tickOnOwner()
                }
            } finally {
                ticksQueued.release()
            }
        }
        // The credit is returned when the post is refused; a posted tick returns it in its finally
        // block after running.
        if (!posted) ticksQueued.release()
        return posted
    }

    private fun tickOnOwner(): Boolean {
        // A stopped or ended pump ignores ticks still in the queue.
        if (!pumping || stopRequested) return false
        val now = clock.nowMs()
        try {
            // Decoding runs before the write, so the frame includes what this tick produced.
            decodeOnOwner(now)
            // A recalled track is not written until it has restarted.
            if (devicePaused) return true
            writeFrame(ensureTrackOnOwner())
        } catch (t: Throwable) {
            trackFailed(t, fromPump = false)
            return false
        }
        return finishTickOnOwner(now)
    }

    /** Device-free half: advance every stream; the tick that wrote frames is [pumpStep] itself. */
    private fun decodeTickOnOwner() {
        if (!pumping || stopRequested) return
        val now = clock.nowMs()
        try {
            decodeOnOwner(now)
        } catch (t: Throwable) {
            trackFailed(t, fromPump = false)
            return
        }
        finishTickOnOwner(now)
    }

    private fun decodeOnOwner(now: Long) {
        // Backlog runs before speech, so a backlog item started in this tick blocks speech from
        // starting in the same tick.
        backlogTickOnOwner(now)
        speechTickOnOwner(now)
        timeoutIdleOnOwner(now)
        finishEndedOnOwner(now)
        // A muted contribution since the last tick spoils the talker's full original playback.
        talkers.values.forEach {
            if (it.mutedContribution) {
                it.mutedContribution = false
                it.fullOriginalPrefix = false
            }
        }
    }

    private fun finishTickOnOwner(now: Long): Boolean {
        completePlayedSpeechTailOnOwner(now)
        // Stop once nothing is left to play, the gain ramp has settled and no speech tail
        // awaits presentation.
        if (!hasAudio() && mixer.rampSettled && speechTailFrames < 0L) {
            // Ending requires that no streams or queued items remain, the mixer's ramp has settled
            // and no speech tail is waiting to be presented.
            endPumpOnOwner()
            return false
        }
        return true
    }

    private fun trackFailed(t: Throwable, fromPump: Boolean) {
        reportSafe("event=talk track failed ${describe(t)}")
        runCatching { onFailure("track: ${describe(t)}") }
        // On the frame source's thread the cleanup is posted; every talker gets a track-failed
        // callback, and the sweep then drops them silently.
        if (fromPump) {
            postOnOwner {
                talkers.keys.toList().forEach {
                    runCatching { onTalkerDropped(it, "track failed") }
                }
                stopAllOnOwner()
            }
        } else {
            talkers.keys.toList().forEach {
                runCatching { onTalkerDropped(it, "track failed") }
            }
            stopAllOnOwner()
        }
    }

    private fun writeFrame(track: TalkTrack) {
        // May run on either the owner or the frame source's thread; the contributor list is read
        // right after mixing.
        val frame = mixer.mixFrame()
        // A frame counts as gated when the mixer suppresses audio or gain is zero.
        val gated = mixer.audioSuppressed || gain <= 0f
        // Each contributor's underrun baseline is taken once, at its first contribution.
        mixer.lastFrameContributors.forEach { noteStreamOnOwner(it) }
        mixer.lastFrameContributors.forEach { talker ->
            // Audio mixed while muted is not a full original playback.
            if (gated) talkers[talker]?.mutedContribution = true
            announceFirstAudio(talker, gated)
        }
        // Anything but late backlog counts as foreign output that a late item must wait out.
        val cueContributed = mixer.lastFrameContributors.any { !(it == BACKLOG_ID && lateBacklogActive) }
        // A gated frame carrying backlog audio means the backlog original was not fully heard.
        if (gated && BACKLOG_ID in mixer.lastFrameContributors) backlogOriginalAudible = false
        val written = mixer.frameSamples
        // The last argument tells the track whether this frame carries audio or more audio is
        // pending.
        track.write(frame, written, mixer.lastFrameContributors.isNotEmpty() || mixer.hasPendingAudio)
        // Frames written while a recall restarts the track are not counted toward any tail
        // boundary.
        if (devicePaused) return
        // The count advances by mixer.frameSamples per frame, in the units compared later with
        // playedFrames.
        val present = framesWritten.addAndGet(written.toLong())
        if (cueContributed) foreignAudioFrames = present
    }

    /** Reports a stream's first mixed audio once per pump session. */
    private fun announceFirstAudio(id: String, gated: Boolean) {
        // HashSet.add returns false for an id already handled this session.
        if (!firstAudioAnnounced.add(id)) return
        // Off the owner, the per-talker update is posted instead of touching talker state
        // directly.
        if (Thread.currentThread() === owner) {
            firstAudioOnOwner(id, gated)
        } else {
            postOnOwner { firstAudioOnOwner(id, gated) }
        }
    }

    private fun firstAudioOnOwner(id: String, gated: Boolean) {
        val state = talkers[id] ?: return
        // Even first audio that was gated spoils the talker's full-original status.
        if (gated) state.fullOriginalPrefix = false
        // First PCM is reported once per talker.
        if (state.firstPcmSeen) return
        state.firstPcmSeen = true
        runCatching { onFirstPcm(id) }
    }

    /**
     * Completes speech once the track has presented its tail, or drops it when the tail has not
     * been presented within [SPEECH_TAIL_MAX_MS].
     */
    private fun completePlayedSpeechTailOnOwner(now: Long) {
        // A tail exists only while speechTailFrames is at least zero and an item is attached to
        // it.
        val tailFrames = speechTailFrames
        if (tailFrames < 0L) return
        val item = speechTailItem ?: return
        // While the track reports no position the tail cannot complete, so it eventually runs out
        // SPEECH_TAIL_MAX_MS.
        val presented = runCatching { openedTrack?.playedFrames() }.getOrNull()
        if (presented != null && presented >= tailFrames) {
            speechTailFrames = -1L
            speechTailItem = null
            completeSpeechOnOwner(item, now)
        } else if (now - speechTailSinceMs > SPEECH_TAIL_MAX_MS) {
            finishSpeechItemOnOwner()
            speechDroppedOnOwner(item, "tail_stalled")
            speechGapUntilMs = now + SPEECH_GAP_MS
        }
    }

    private fun endPumpOnOwner() {
        // Clearing pumping first makes pumpStep and metronomeStep return false, so the frame
        // source winds down.
        if (!pumping) return
        pumping = false
        primeFramesLeft = 0
        runCatching { openedTrack?.stop() }
        runCatching { frames.stop() }
        // The track is stopped again once the frame source has stopped.
        runCatching { openedTrack?.stop() }
        // Focus is abandoned on every pump end; the track stays open for the next session.
        runCatching { focus?.abandon() }
    }

    // True while any live stream, backlog item or speech item is active or queued.
    private fun hasAudio(): Boolean = mixer.hasStreams || backlogItem != null || backlogQueue.isNotEmpty() || speechItem != null || speechQueue.isNotEmpty()

    // --- operations ------------------------------------------------------------------------

    private fun openDecoder(talkerId: String, stream: TalkVoiceStream): TalkDecoder? = try {
        // On failure the talker's stats are logged and its mixer stream, admitted earlier, is
        // removed; null makes the caller drop the talker.
        decoders.open(stream)
    } catch (t: Throwable) {
        logStreamStatsOnOwner(talkerId)
        mixer.remove(talkerId)
        reportSafe("event=talk decoder_open failed talker=$talkerId ${describe(t)}")
        null
    }

    // Synchronized against logStreamStatsOnOwner because writeFrame may call it from the frame
    // source's thread.
    @Synchronized
    private fun noteStreamOnOwner(id: String) {
        if (!streamUnderrunNoted.add(id)) return
        streamUnderrunBase[id] = runCatching { openedTrack?.underrunCount() }.getOrNull()
    }

    private fun logStreamStatsOnOwner(id: String) {
        // Computed under the same lock as noteStreamOnOwner. With a baseline of 3 and 7 underruns
        // now the delta is 4; the line is reported outside the lock.
        val line = synchronized(this) {
            val base = streamUnderrunBase.remove(id)
            streamUnderrunNoted.remove(id)
            val stream = mixer.stream(id) ?: return@synchronized null
            val now = runCatching { openedTrack?.underrunCount() }.getOrNull()
            // -1 when either underrun count is unknown.
            val delta = if (base == null || now == null) -1L else now - base
            "event=talk_play_stats stream=$id underruns=${stream.underruns} " +
                "silenced_samples=${stream.silencedSamples} track_underruns_delta=$delta"
        }
        line?.let(::reportSafe)
    }

    // Stats are logged before the mixer stream is removed, because the log reads that stream; a
    // null reason drops the talker silently.
    private fun dropOnOwner(talkerId: String, reason: String?) {
        logStreamStatsOnOwner(talkerId)
        mixer.remove(talkerId)
        talkers.remove(talkerId)?.let { it.decoder?.let { d -> runCatching { d.close() } } }
        fence(talkerId)
        reason?.let {
            reportSafe("event=talk dropped talker=$talkerId $it")
            runCatching { onTalkerDropped(talkerId, it) }
        }
    }

    // Removing and re-adding moves the id to the newest position, and the oldest ids beyond
    // FINISHED_FENCE are evicted.
    private fun fence(talkerId: String) {
        finishedIds.remove(talkerId)
        finishedIds.add(talkerId)
        while (finishedIds.size > FINISHED_FENCE) finishedIds.remove(finishedIds.first())
    }

    /**
     * Retires talkers whose input and decoder have ended and whose stream has drained. A verified
     * complete original is reported once the track has presented its tail; a decoder that stalls
     * past its budget is closed as failed.
     */
    private fun finishEndedOnOwner(now: Long) {
        // Ids are collected during the scan and retired after it.
        val done = ArrayList<String>()
        talkers.forEach { (id, state) ->
            if (!state.inputEnded) return@forEach
            if (!state.decoderEnded) {
                // Past its finalize deadline the decoder is closed and marked failed, so the
                // talker can still drain and retire.
                if (now >= state.finalizeAtMs) {
                    state.decoder?.let { runCatching { it.close() } }
                    state.decoder = null
                    state.decoderEnded = true
                    state.decoderFailed = true
                    reportSafe("event=talk decoder stalled talker=$id")
                } else if (state.decoder != null) {
                    try {
                        // drainEnd returns true once the decoder has produced all its remaining
                        // output.
                        if (state.decoder!!.drainEnd { pcm -> mixer.push(id, pcm) }) {
                            state.decoderEnded = true
                        }
                    } catch (t: Throwable) {
                        reportSafe("event=talk decoder drain failed talker=$id ${describe(t)}")
                        state.decoderFailed = true
                        state.decoderEnded = true
                    }
                }
            }
            if (state.decoderEnded) {
                val buffered = mixer.stream(id)
                // Retirement waits until the mixer stream exists and holds no buffered samples.
                if (buffered != null && buffered.bufferedSamples == 0) {
                    // A verified original needs a matching end count, gap-free chunks, heard first
                    // PCM, nonzero gain, no suppression, a decoder that did not fail and no
                    // discarded samples.
                    val verifiedCompletion = state.completeOriginalEnd &&
                        state.fullOriginalPrefix && state.firstPcmSeen && gain > 0f &&
                        !mixer.audioSuppressed && !state.decoderFailed && mixer.stream(id)?.discardedSamples == 0L
                    val presented = runCatching { openedTrack?.playedFrames() }.getOrNull()
                    // Without verification or a frame clock the talker is retired at once, without
                    // an original-done callback.
                    if (!verifiedCompletion || presented == null) {
                        done.add(id)
                    } else {
                        // The tail boundary is captured only once, at the first tick after
                        // draining.
                        if (state.completionTailFrames < 0L) {
                            state.completionTailFrames = framesWritten.get()
                            state.completionTailSinceMs = now
                        }
                        if (presented >= state.completionTailFrames) {
                            dispatchOriginalDone(id, state.completionContext)
                            done.add(id)
                        } else if (now - state.completionTailSinceMs > SPEECH_TAIL_MAX_MS) {
                            done.add(id)
                        }
                    }
                }
            }
        }
        done.forEach { dropOnOwner(it, null) }
    }

    /** Ends talkers that sent no data for a minute, through the normal end path. */
    private fun timeoutIdleOnOwner(now: Long) {
        // For example, a talker whose last data arrived at 10,000 ms times out at 70,000 ms. It is
        // ended with completeOriginalEnd still false, so it cannot report a verified original.
        talkers.filter { (_, state) ->
            !state.inputEnded && now - state.lastDataAtMs >= 60_000L
        }.keys.toList().forEach { id ->
            val state = talkers[id] ?: return@forEach
            state.inputEnded = true
            state.finalizeAtMs = now + DECODER_FINALIZE_MS
            reportSafe("event=talk timeout talker=$id inactive")
            mixer.stream(id)?.flush()
            requestDecoderEndOnOwner(id, state)
        }
    }

    // Runs are settled after the step, so run-end callbacks fire in the tick in which the last
    // item leaves.
    private fun backlogTickOnOwner(now: Long) {
        stepBacklogOnOwner(now)
        settleLateRunOnOwner()
        settleManualRunOnOwner()
    }

    private fun stepBacklogOnOwner(now: Long) {
        // Queued late items that no longer fit, even without the cue, are dropped as stale before
        // the head is considered.
        pruneLateOnOwner(now)
        if (backlogItem == null) {
            val head = backlogQueue.firstOrNull() ?: return
            // A late item waits for the mix, the gap and earlier output to clear.
            if (head.auto) {
                // While late playback is blocked the gap is pushed forward every tick, so the head
                // still waits SPEECH_GAP_MS once it is allowed.
                if (!TalkPolicy.lateMayStart(mixer.liveTalkers.size, selfTalking)) {
                    backlogGapUntilMs = now + SPEECH_GAP_MS
                    return
                }
                // A late head also waits until the track has presented all foreign output written
                // so far.
                if (now < backlogGapUntilMs || !priorOutputPresentedOnOwner()) return
            }
            val starting = backlogQueue.removeFirst()
            if (starting.auto) {
                // Gate and fit are checked again at start, because time has passed since
                // admission.
                if (!lateGateAllows(starting)) {
                    droppedOnOwner(starting, "gated")
                    return
                }
                if (!lateFitsOnOwner(starting, now, withCue = !lateChimed)) {
                    droppedOnOwner(starting, "stale")
                    return
                }
            }
            backlogItem = starting
            lateBacklogActive = starting.auto
            backlogOriginalPcm = false
            // Whether the original counts as audible starts from the current gain and suppression.
            backlogOriginalAudible = gain > 0f && !mixer.audioSuppressed
            backlogOriginalTailFrames = -1L
            backlogChunk = 0
            backlogEndRequested = false
            backlogDecoderEnded = false
            backlogGapUntilMs = 0L
            // Each item gets its own decoder, opened as starting at the first chunk.
            backlogDecoder = try {
                decoders.open(TalkVoiceStream(starting.voice, true))
            } catch (t: Throwable) {
                reportSafe("event=talk backlog decoder failed id=${starting.id} ${describe(t)}")
                finishBacklogItemOnOwner()
                droppedOnOwner(starting, "decoder failed")
                return
            }
            val stream = mixer.open(BACKLOG_ID)
            if (starting.auto) {
                if (!lateChimed) {
                    // The chime goes into the backlog stream ahead of the item's audio, once per
                    // late run.
                    stream.push(TalkLateChime.pcm())
                    lateChimed = true
                }
                reportSafe("event=talk late started id=${starting.id} restart=${starting.restarted}")
                runCatching { onBacklogItemStarted(starting.id) }
            }
        }
        val item = backlogItem ?: return
        // An active late item is rechecked every tick: blocked playback interrupts it, and a
        // closed gate or a passed deadline drops it.
        if (item.auto) {
            if (!TalkPolicy.lateMayStart(mixer.liveTalkers.size, selfTalking)) {
                interruptLateOnOwner(item, now)
                return
            }
            val droppedReason = when {
                !lateGateAllows(item) -> "gated"
                now > lateDeadlineOf(item) -> "deadline"
                else -> null
            }
            droppedReason?.let {
                // The item is finished, its audio already written is recalled from the device, and
                // it is then reported dropped.
                finishBacklogItemOnOwner()
                // Take late audio already written back off the device.
                recallOutputOnOwner(item)
                droppedOnOwner(item, it)
                backlogGapUntilMs = now + SPEECH_GAP_MS
                return
            }
        }
        val stream = mixer.stream(BACKLOG_ID) ?: return
        // Chunks are decoded only until the stream buffers about 100 frames' worth of samples, so
        // decoding keeps pace with playback.
        val refill = mixer.frameSamples * BACKLOG_REFILL_MS / 10
        while (backlogChunk < item.chunks.size && stream.bufferedSamples < refill) {
            try {
                backlogDecoder!!.decode(item.chunks[backlogChunk]) { pcm ->
                    if (pcm.isNotEmpty()) backlogOriginalPcm = true
                    stream.push(pcm)
                }
                backlogChunk++
            } catch (t: Throwable) {
                reportSafe("event=talk backlog decode failed id=${item.id} idx=$backlogChunk ${describe(t)}")
                finishBacklogItemOnOwner()
                droppedOnOwner(item, "decode failed")
                return
            }
        }
        // The decoder's end is handled only after every chunk was decoded.
        if (backlogChunk < item.chunks.size) return
        // Flushing and the end request happen once each, and the end request starts the
        // DECODER_FINALIZE_MS budget.
        if (!stream.isFlushed) stream.flush()
        if (!backlogEndRequested) {
            backlogEndRequested = true
            backlogFinalizeAtMs = now + DECODER_FINALIZE_MS
            try {
                backlogDecoder?.requestEnd { pcm ->
                    if (pcm.isNotEmpty()) backlogOriginalPcm = true
                    stream.push(pcm)
                }
            } catch (t: Throwable) {
                failBacklogEndOnOwner(item, "decoder_end_failed ${describe(t)}")
            }
        }
        // Until the budget runs out the decoder is drained each tick; a stall or failure records
        // an end failure.
        if (!backlogDecoderEnded && backlogDecoder != null) {
            if (now >= backlogFinalizeAtMs) {
                failBacklogEndOnOwner(item, "decoder_stalled")
            } else {
                try {
                    val ended = backlogDecoder!!.drainEnd { pcm ->
                        if (pcm.isNotEmpty()) backlogOriginalPcm = true
                        stream.push(pcm)
                    }
                    if (ended) backlogDecoderEnded = true
                } catch (t: Throwable) {
                    failBacklogEndOnOwner(item, "decoder_drain_failed ${describe(t)}")
                }
            }
        }
        // Completion waits for both the decoder's end and the drained stream.
        if (!backlogDecoderEnded || !stream.drained) return
        // Captured once, this is the boundary a proven completion must see presented.
        if (backlogOriginalTailFrames < 0L) backlogOriginalTailFrames = framesWritten.get()
        backlogEndFailure?.let {
            // A failed decoder end is never a completion.
            finishBacklogItemOnOwner()
            // Only the first word of the failure becomes the drop reason: "decoder_end_failed
            // IOException: x" gives "decoder_end_failed".
            droppedOnOwner(item, it.substringBefore(' '))
            if (item.auto) backlogGapUntilMs = now + SPEECH_GAP_MS
            return
        }
        if (item.auto) {
            completeLateOnOwner(item, now)
            return
        }
        // A manual item completes after a gap that is set once: drained at 5,000 ms, it completes
        // at the first tick at or after 5,300 ms.
        if (backlogGapUntilMs == 0L) backlogGapUntilMs = now + SPEECH_GAP_MS
        if (now < backlogGapUntilMs) return
        finishBacklogItemOnOwner(completed = true)
    }

    // Closes the decoder and marks it ended, so the drained stream leads stepBacklogOnOwner to the
    // failure path.
    private fun failBacklogEndOnOwner(item: BacklogVoice, reason: String) {
        reportSafe("event=talk backlog decoder end failed id=${item.id} reason=$reason")
        backlogEndFailure = reason
        backlogDecoderEnded = true
        backlogDecoder?.let { runCatching { it.close() } }
        backlogDecoder = null
    }

    private fun lateAgeOf(item: BacklogVoice, now: Long): Long =
        TalkPolicy.lateAge(item.sentToReceiveMs, now - item.acceptedAtMs)

    // Deadline as acceptedAtMs plus LATE_WINDOW_MS minus the sending delay, with a negative delay
    // counted as zero.
    private fun lateDeadlineOf(item: BacklogVoice): Long =
        item.acceptedAtMs + TalkPolicy.LATE_WINDOW_MS - item.sentToReceiveMs.coerceAtLeast(0L)

    // The cue adds 200 ms to the duration that has to fit.
    private fun lateFitsOnOwner(item: BacklogVoice, now: Long, withCue: Boolean): Boolean =
        TalkPolicy.lateFits(
            item.sentToReceiveMs,
            now - item.acceptedAtMs,
            item.durationMs + if (withCue) 200L else 0L,
        )

    private fun pruneLateOnOwner(now: Long) {
        var i = 0
        while (i < backlogQueue.size) {
            val queued = backlogQueue[i]
            if (!queued.auto || lateFitsOnOwner(queued, now, withCue = false)) {
                i++
                continue
            }
            backlogQueue.removeAt(i)
            droppedOnOwner(queued, "stale")
        }
    }

    private fun interruptLateOnOwner(item: BacklogVoice, now: Long) {
        // An item whose tail is already awaiting presentation is dropped; otherwise it is
        // requeued once at the front.
        val tailHasStarted = backlogTailFrames >= 0L
        // Whether a tail had started is read before finishing, which resets it; such an item is
        // dropped, and others are requeued at the front once.
        finishBacklogItemOnOwner()
        when {
            tailHasStarted -> droppedOnOwner(item, "interrupted_tail")
            !item.restarted -> {
                item.restarted = true
                backlogQueue.addFirst(item)
                reportSafe("event=talk late interrupted id=${item.id}")
            }
            else -> droppedOnOwner(item, "interrupted")
        }
        backlogGapUntilMs = now + SPEECH_GAP_MS
    }

    private fun completeLateOnOwner(item: BacklogVoice, now: Long) {
        // The first call after draining only records the tail boundary and returns; without a
        // frame clock the item completes at once.
        if (backlogTailFrames < 0L) {
            // Without a frame clock there is no tail to wait for.
            if (runCatching { openedTrack?.playedFrames() }.getOrNull() != null) {
                backlogTailFrames = framesWritten.get()
                backlogTailSinceMs = now
                reportSafe("event=talk late tail_pending id=${item.id} frames=${framesWritten.get()}")
                return
            }
        } else {
            val presented = runCatching { openedTrack?.playedFrames() }.getOrNull()
            // An unknown position or a boundary not yet reached keeps waiting until
            // SPEECH_TAIL_MAX_MS passes, and the item is then dropped as tail_stalled.
            if (presented == null || presented < backlogTailFrames) {
                if (now - backlogTailSinceMs > SPEECH_TAIL_MAX_MS) {
                    finishBacklogItemOnOwner()
                    droppedOnOwner(item, "tail_stalled")
                    backlogGapUntilMs = now + SPEECH_GAP_MS
                }
                return
            }
        }
        finishBacklogItemOnOwner(completed = true)
        reportSafe("event=talk late done id=${item.id}")
        backlogGapUntilMs = now + SPEECH_GAP_MS
    }

    private fun lateGateAllows(item: BacklogVoice): Boolean =
        try {
            // A throwing gate counts as refusal.
            lateGate.mayPlay(item.id, item.groupId, item.generation, item.epoch)
        } catch (t: Throwable) {
            reportSafe("event=talk late gate failed id=${item.id} ${describe(t)}")
            false
        }

    // Reports drops of both manual and late items, with the kind named in the log line.
    private fun droppedOnOwner(item: BacklogVoice, reason: String) {
        reportSafe("event=talk ${if (item.auto) "late" else "backlog"} dropped id=${item.id} reason=$reason")
        runCatching { onBacklogItemDropped(item.id, reason) }
    }

    private fun settleManualRunOnOwner() {
        // The manual run ends only when no manual item is active or queued.
        if (!manualRun || backlogItem?.auto == false || backlogQueue.any { !it.auto }) return
        manualRun = false
        reportSafe("event=talk backlog run_ended")
        runCatching { onBacklogRunEnded() }
    }

    /** True once the track has presented all foreign output written so far. */
    private fun priorOutputPresentedOnOwner(): Boolean {
        // With no foreign output, or no frame clock, the check passes at once.
        if (foreignAudioFrames <= 0L) return true
        val presented = runCatching { openedTrack?.playedFrames() }.getOrNull() ?: return true
        return presented >= foreignAudioFrames
    }

    /** Stops and restarts the track so late audio already written is not heard. */
    private fun recallOutputOnOwner(item: BacklogVoice) {
        // Runs only on a pumping open track; devicePaused keeps frame writes uncounted while the
        // track stops and starts again.
        val track = openedTrack ?: return
        if (!pumping) return
        // Ticks skip the device while it restarts.
        devicePaused = true
        try {
            runCatching { track.stop() }
            // Counters restart together with the track, so any speech awaiting its tail is dropped
            // as recalled, since its boundary belonged to the old count.
            framesWritten.set(0L)
            foreignAudioFrames = 0L
            backlogTailFrames = -1L
            backlogTailSinceMs = 0L
            speechTailItem?.let {
                finishSpeechItemOnOwner()
                speechDroppedOnOwner(it, "recalled")
            }
            reportSafe("event=talk late recalled id=${item.id}")
            track.start()
        } catch (t: Throwable) {
            // If the restart throws, the pause flag is cleared before the exception goes on to the
            // tick, which reports a track failure.
            devicePaused = false
            throw t
        }
        devicePaused = false
    }

    /** Ends the late run once no automatic item is active or queued. */
    private fun settleLateRunOnOwner() {
        // The late run ends only when no automatic item is active or queued, and clearing
        // lateChimed gives the next run its own chime.
        if (!lateRun || backlogItem?.auto == true || backlogQueue.any { it.auto }) return
        lateRun = false
        lateChimed = false
        reportSafe("event=talk late run_ended")
        runCatching { onLateRunEnded() }
    }

    // Proof is computed before the reset below, because it reads the decoder flags and tail
    // boundary.
    private fun finishBacklogItemOnOwner(completed: Boolean = false) {
        val id = backlogItem?.id
        val context = backlogItem?.completionContext
        val finished = backlogItem
        val presented = runCatching { openedTrack?.playedFrames() }.getOrNull()
        // Proven only for a completed verified original with decoded, audible PCM, a cleanly ended
        // decoder, no discarded samples and a tail the track has presented.
        val proven = completed && finished?.verifiedOriginal == true && finished.chunks.isNotEmpty() &&
            backlogOriginalPcm && backlogOriginalAudible && gain > 0f && !mixer.audioSuppressed &&
            backlogDecoderEnded && backlogEndFailure == null &&
            mixer.stream(BACKLOG_ID)?.discardedSamples == 0L &&
            backlogOriginalTailFrames > 0L && presented != null && presented >= backlogOriginalTailFrames
        backlogDecoder?.let { runCatching { it.close() } }
        backlogDecoder = null
        backlogItem = null
        lateBacklogActive = false
        backlogChunk = 0
        backlogEndRequested = false
        backlogDecoderEnded = false
        backlogGapUntilMs = 0L
        backlogFinalizeAtMs = 0L
        backlogEndFailure = null
        backlogTailFrames = -1L
        backlogTailSinceMs = 0L
        // Stats are logged before the backlog stream is closed.
        logStreamStatsOnOwner(BACKLOG_ID)
        mixer.close(BACKLOG_ID)
        // Only completions get a done callback; callers report drops themselves.
        if (completed) id?.let { dispatchBacklogDone(it, context, proven) }
    }

    private fun dispatchBacklogDone(
        id: String,
        context: Any?,
        proven: Boolean,
    ) {
        try {
            completions.execute {
                runCatching {
                    onBacklogItemDone(id)
                    // Both callbacks run in one task, the original one only when proven, so a
                    // rejected task loses both.
                    if (proven) onOriginalPlaybackDone(id, context)
                }.onFailure { reportSafe("event=talk backlog done_callback failed") }
            }
        } catch (_: RejectedExecutionException) {
            reportSafe("event=talk backlog done_dropped id=$id")
        }
    }

    private fun dispatchOriginalDone(id: String, context: Any?) {
        try {
            completions.execute {
                runCatching { onOriginalPlaybackDone(id, context) }
            }
        } catch (_: RejectedExecutionException) {
            reportSafe("event=talk original done_dropped id=$id")
        }
    }

    private fun speakOnOwner(item: SpeechItem): Boolean {
        // Empty PCM is refused before any other check.
        if (item.pcm.isEmpty()) return false
        // Withdrawn ids are refused.
        if (droppedOnOwnerFence(item.id, clock.nowMs())) {
            reportSafe("event=talk speech refused dropped id=${item.id}")
            return false
        }
        if (item.pcm.size > SPEECH_MAX_PCM_SAMPLES) {
            reportSafe("event=talk speech oversized id=${item.id}")
            return false
        }
        if (speechQueue.size + (if (speechItem != null) 1 else 0) >= MAX_SPEECH_ITEMS) {
            reportSafe("event=talk speech full id=${item.id}")
            return false
        }
        // The total cap is 5,760,000 samples: with 4,000,000 prepared, a 2,000,000-sample item is
        // refused.
        if (speechPreparedSamples + item.pcm.size > SPEECH_MAX_TOTAL_SAMPLES) {
            reportSafe("event=talk speech memory id=${item.id}")
            return false
        }
        // The item is counted as soon as it is queued.
        speechQueue.addLast(QueuedSpeech(item))
        speechPreparedSamples += item.pcm.size
        // If the pump cannot start, all speech is cleared, not only this item.
        ensurePumpOnOwner()?.let {
            clearSpeechOnOwner()
            return false
        }
        return true
    }

    private fun speechTickOnOwner(now: Long) {
        // Speech may not start while live talkers, self-talking or an active backlog item make
        // TalkPolicy refuse.
        val mayStart = TalkPolicy.speechMayStart(mixer.liveTalkers.size, selfTalking, backlogItem != null)
        val active = speechItem
        if (active != null) {
            // A blocked active item is interrupted; a prompt blocked while the user talks is
            // discarded.
            if (!mayStart) {
                // A prompt interrupted by the user talking is discarded rather than resumed.
                if (active.item.prompt && selfTalking) discardPromptOnOwner(active, now)
                else interruptSpeechOnOwner(active, now)
                return
            }
            // An active prompt is gated again on every tick.
            if (active.item.prompt && !promptGateAllowsOnOwner(active, now)) {
                discardPromptOnOwner(active, now)
                return
            }
            refillSpeechOnOwner(now)
            return
        }

        // Stale items are pruned only while nothing is playing.
        pruneSpeechOnOwner(now)
        if (speechQueue.isEmpty()) return
        if (!mayStart) {
            speechGapUntilMs = now + SPEECH_GAP_MS
            return
        }
        // A prompt waits while automatic late items are queued.
        if (speechQueue.first().item.prompt && backlogQueue.any { it.auto }) {
            // A refused start pushes the gap forward, so the next start still waits SPEECH_GAP_MS.
            speechGapUntilMs = now + SPEECH_GAP_MS
            return
        }
        if (now < speechGapUntilMs) return
        startNextSpeechOnOwner(now)
    }

    private fun promptGateAllowsOnOwner(queued: QueuedSpeech, now: Long): Boolean {
        val item = queued.item
        val age = now - item.acceptedAtMs
        // The prompt's remaining live time is charged by its age since acceptance before the gate
        // sees it.
        val capturedRemaining = TalkPolicy.charge(item.remainingLiveMs, age)
        return try {
            promptGate.mayPlay(
                item.id, item.groupId, item.generation, capturedRemaining, age)
        } catch (t: Throwable) {
            reportSafe("event=talk speech gate failed id=${item.id} ${describe(t)}")
            false
        }
    }

    private fun discardPromptOnOwner(queued: QueuedSpeech, now: Long) {
        finishSpeechItemOnOwner()
        // A discarded prompt's audio already written is recalled from the device.
        recallSpeechOutputOnOwner(queued.item.id)
        speechDroppedOnOwner(queued, "gated")
        speechGapUntilMs = now + SPEECH_GAP_MS
    }

    /** Stops and restarts the track so a discarded prompt's written audio is not heard. */
    private fun recallSpeechOutputOnOwner(id: String) {
        val track = openedTrack ?: return
        if (!pumping) return
        devicePaused = true
        try {
            runCatching { track.stop() }
            // The frame count restarts with the track, so speech tail state is cleared along with
            // it.
            framesWritten.set(0L)
            foreignAudioFrames = 0L
            speechTailFrames = -1L
            speechTailItem = null
            speechTailSinceMs = 0L
            reportSafe("event=talk speech recalled id=$id")
            track.start()
        } catch (t: Throwable) {
            devicePaused = false
            throw t
        }
        devicePaused = false
    }

    private fun pruneSpeechOnOwner(now: Long) {
        var i = 0
        while (i < speechQueue.size) {
            val queued = speechQueue[i]
            val age = now - queued.item.acceptedAtMs
            // An item is kept while it is no older than SPEECH_MAX_AGE_MS and still has live time
            // left.
            if (age <= TalkPolicy.SPEECH_MAX_AGE_MS &&
                TalkPolicy.charge(queued.item.remainingLiveMs, age) > 0L
            ) {
                i++
                continue
            }
            speechQueue.removeAt(i)
            speechDroppedOnOwner(queued, "stale")
        }
    }

    // Items that are stale or refused by their gate are dropped one after another until one starts
    // or the queue is empty.
    private fun startNextSpeechOnOwner(now: Long) {
        while (speechQueue.isNotEmpty()) {
            val queued = speechQueue.removeFirst()
            val item = queued.item
            val age = now - item.acceptedAtMs
            val remaining = TalkPolicy.charge(item.remainingLiveMs, age)
            if (age > TalkPolicy.SPEECH_MAX_AGE_MS || remaining <= 0L) {
                speechDroppedOnOwner(queued, "stale")
                continue
            }
            val allowed = try {
                // Prompts use the prompt gate and other speech uses the speech gate.
                val gate = if (item.prompt) promptGate else speechGate
                gate.mayPlay(item.id, item.groupId, item.generation, remaining, age)
            } catch (t: Throwable) {
                reportSafe("event=talk speech gate failed id=${item.id} ${describe(t)}")
                false
            }
            if (!allowed) {
                speechDroppedOnOwner(queued, "gated")
                continue
            }
            speechItem = queued
            speechOffset = 0
            // Prompts start without the chime.
            speechChimePending = !item.prompt
            // A restarted item begins again from its first sample.
            speechGapUntilMs = 0L
            mixer.open(SPEECH_ID)
            if (item.prompt) runCatching { onPromptStarted(item.id) }
            refillSpeechOnOwner(now)
            return
        }
    }

    private fun interruptSpeechOnOwner(queued: QueuedSpeech, now: Long) {
        // Only an item whose own tail is pending is dropped; others are requeued at the front
        // once.
        val tailPending = speechTailFrames >= 0L && speechTailItem === queued
        finishSpeechItemOnOwner()
        when {
            tailPending -> speechDroppedOnOwner(queued, "interrupted_tail")
            !queued.restarted -> {
                queued.restarted = true
                speechQueue.addFirst(queued)
                reportSafe("event=talk speech interrupted id=${queued.item.id}")
            }
            else -> speechDroppedOnOwner(queued, "interrupted")
        }
        speechGapUntilMs = now + SPEECH_GAP_MS
    }

    // A pending chime is pushed before the item's first samples.
    private fun refillSpeechOnOwner(now: Long) {
        val active = speechItem ?: return
        val stream = mixer.stream(SPEECH_ID) ?: return
        if (speechChimePending) {
            stream.push(TalkChime.pcm())
            speechChimePending = false
        }
        val refill = mixer.frameSamples * SPEECH_REFILL_MS / 10
        while (speechOffset < active.item.pcm.size && stream.bufferedSamples < refill) {
            // Pushes at most refill samples per step; with a refill of 48,000 a 100,000-sample
            // item goes out as 48,000, 48,000 and 4,000 across ticks.
            val count = minOf(active.item.pcm.size - speechOffset, refill)
            // An item that fits into one push is passed as is, without copying.
            val chunk = if (speechOffset == 0 && count == active.item.pcm.size) {
                active.item.pcm
            } else {
                active.item.pcm.copyOfRange(speechOffset, speechOffset + count)
            }
            stream.push(chunk)
            speechOffset += count
        }
        if (speechOffset < active.item.pcm.size) return
        if (!stream.isFlushed) stream.flush()
        // Completion waits for the stream to drain; with a frame clock, also for the tail to be
        // presented.
        if (!stream.drained || speechTailFrames >= 0L) return
        // Without a frame clock the item completes once drained; otherwise the boundary is
        // recorded and completePlayedSpeechTailOnOwner finishes the item later.
        val presented = runCatching { openedTrack?.playedFrames() }.getOrNull()
        if (presented == null) {
            completeSpeechOnOwner(active, now)
            return
        }
        speechTailFrames = framesWritten.get()
        speechTailItem = active
        speechTailSinceMs = now
        reportSafe("event=talk speech tail_pending id=${active.item.id} frames=${framesWritten.get()}")
    }

    private fun completeSpeechOnOwner(queued: QueuedSpeech, now: Long) {
        val completed = queued.item
        // Completion releases the item's samples from the prepared total.
        speechPreparedSamples -= completed.pcm.size
        finishSpeechItemOnOwner()
        speechGapUntilMs = now + SPEECH_GAP_MS
        reportSafe("event=talk speech done id=${completed.id}")
        dispatchSpeechDone(queued)
    }

    private fun dispatchSpeechDone(queued: QueuedSpeech) {
        val completed = queued.item
        // A rejected callback is reported as done_dropped, and for a prompt its callback is then
        // run directly on the owner thread.
        try {
            completions.execute {
                runCatching {
                    if (completed.prompt) onPromptDone(completed.id)
                    else onSpeechDone(completed.id)
                }
                    .onFailure { reportSafe("event=talk speech done_callback failed") }
            }
        } catch (_: RejectedExecutionException) {
            reportSafe("event=talk speech done_dropped id=${completed.id}")
            // A prompt's done callback is still delivered when the completion queue refuses it.
            if (completed.prompt) runCatching { onPromptDone(completed.id) }
        }
    }

    private fun shutdownCompletions() {
        runCatching { completions.shutdownNow() }
    }

    // Does not touch speechPreparedSamples; the complete and drop paths adjust it.
    private fun finishSpeechItemOnOwner() {
        speechItem = null
        speechOffset = 0
        speechChimePending = false
        speechTailFrames = -1L
        speechTailItem = null
        speechTailSinceMs = 0L
        logStreamStatsOnOwner(SPEECH_ID)
        mixer.close(SPEECH_ID)
    }

    private fun speechDroppedOnOwner(queued: QueuedSpeech, reason: String) {
        // Each drop releases the item's samples from the prepared total.
        speechPreparedSamples -= queued.item.pcm.size
        reportSafe("event=talk speech dropped id=${queued.item.id} reason=$reason")
        runCatching { onSpeechDropped(queued.item.id, reason) }
    }

    /** Drops every queued and playing speech item without completing it. */
    private fun clearSpeechOnOwner() {
        while (speechQueue.isNotEmpty()) speechDroppedOnOwner(speechQueue.removeFirst(), "cleared")
        speechItem?.let { speechDroppedOnOwner(it, "cleared") }
        finishSpeechItemOnOwner()
        // The total is reset to zero after all items were subtracted.
        speechPreparedSamples = 0
        speechGapUntilMs = 0L
    }

    private fun describe(t: Throwable): String =
        "${t.javaClass.simpleName}: ${t.message ?: "no message"}"

    // A throwing report callback is ignored.
    private fun reportSafe(message: String) {
        runCatching { report(message) }
    }

    // Per-talker intake, decoder and completion state, written on the owner; mutedContribution is
    // volatile because writeFrame sets it from the frame source's thread.
    private class TalkerState(
        var decoder: TalkDecoder? = null,
        var inputEnded: Boolean = false,
        var decoderEnded: Boolean = false,
        var startedAtMs: Long = 0L,
        var lastDataAtMs: Long = 0L,
        var finalizeAtMs: Long = 0L,
        var firstPcmSeen: Boolean = false,
        var nextOriginalChunk: Int = 0,
        var fullOriginalPrefix: Boolean = true,
        var completeOriginalEnd: Boolean = false,
        var decoderFailed: Boolean = false,
        var completionTailFrames: Long = -1L,
        var completionTailSinceMs: Long = 0L,
        var completionContext: Any? = null,
        @Volatile var mutedContribution: Boolean = false,
    )

    // restarted allows one requeue after an interruption; a second interruption drops the item.
    private class QueuedSpeech(val item: SpeechItem, var restarted: Boolean = false)
}
