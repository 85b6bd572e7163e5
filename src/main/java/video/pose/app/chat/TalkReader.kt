/*
 * Decides whether each arriving chat row is spoken aloud, then prepares and plays its audio.
 * onArrival drops closed, hidden, undecodable, blank, policy-refused or stale-session rows, then
 * queues a Pending job on TalkPreparation. The job re-runs the policy check with its elapsed age,
 * waits up to CLIP_WAIT_MS for a clip and synthesizes it. If that fails or returns nothing, it
 * falls back to ttsSynth, checks the policy and hidden state again, and hands a SpeechItem to the
 * sink set by attach. close() stops all of this, and failures go to report instead of being
 * thrown.
 */
package video.pose.app.chat

import kotlinx.coroutines.flow.Flow

/**
 * Decides whether arriving chat messages are spoken aloud, prepares their
 * audio and hands it to the attached [SpeechSink].
 */
class TalkReader(
    private val selfId: String,
    private val settings: SpeechSettings,
    private val blobs: SpeechBlobs,
    private val clipSynth: TalkSpeechSynth,
    private val ttsSynth: TalkSpeechSynth? = null,
    private val preparation: TalkPreparation = TalkPreparation(),
    private val clock: TalkClock = SystemTalkClock,
    private val markHeard: (String) -> Unit = {},
    private val report: (String) -> Unit = {},
) {
    // Volatile so that close() is seen by queued jobs and gate calls without locking. Nothing sets
    // it back to false.
    @Volatile
    private var closed = false

    // Null until attach() and again after close(); a job that reaches playback with no sink ends
    // without a report.
    @Volatile
    private var sink: SpeechSink? = null

    fun attach(player: SpeechSink) {
        sink = player
    }

    // Unlike maySpeak, remainingMs is passed to the policy unchanged rather than through
    // TalkPolicy.charge. fromSelf, live and kind are fixed, and the first lambda argument is
    // ignored.
    fun speechGate(): TalkSpeechGate = TalkSpeechGate { _, groupId, generation, remainingMs, ageMs ->
        !closed &&
            settings.sessionCurrent(groupId, generation) &&
            TalkPolicy.decideSpeech(
                TalkPolicy.SpeechIncoming(
                    fromSelf = false,
                    live = true,
                    remainingMs = remainingMs,
                    kind = "text",
                    ageMs = ageMs,
                ),
                speechState(),
            ) == TalkPolicy.SpeechDecision.SPEAK
    }

    /** Feeds each arrival to [onArrival]; a failing row is reported and collection goes on. */
    suspend fun observe(arrivals: Flow<ChatMessageRow>) {
        // Catching inside collect keeps one bad row from ending the whole collection.
        arrivals.collect { row -> runCatching { onArrival(row) }.onFailure {
            report("event=speech arrival_failed id=${row.id} ${it.describe()}")
        } }
    }

    fun onArrival(row: ChatMessageRow) {
        if (closed || row.hidden) return
        // A decode failure or blank text drops the row without a report.
        val body = runCatching { ChatEnvelope.decodeEnvelope(row.envelope) }
            .getOrNull()?.text?.takeIf { it.isNotBlank() } ?: return
        // If the remaining live time can't be read, it counts as 0 ms.
        val remaining = runCatching { settings.remainingLiveMs(row) }.getOrDefault(0L)
        // Taken before the first check so that later checks measure the job's age from acceptance.
        val accepted = clock.nowMs()
        if (!maySpeak(row.sender == selfId, row.live, remaining, row.kind, 0L) ||
            !settings.sessionCurrent(row.groupId, row.generation)) return
        val text = TalkSpeechText.prepare(body)
        if (text.isEmpty) {
            report("event=speech empty id=${row.id}")
            return
        }
        val job = Pending(
            id = row.id,
            fromSelf = row.sender == selfId,
            kind = row.kind,
            text = text.spoken,
            blobId = row.blobId,
            groupId = row.groupId,
            generation = row.generation,
            budgetMs = remaining,
            acceptedAtMs = accepted,
        )
        // A false result means the job was not queued, and it is reported as prep_full.
        if (!preparation.submit { prepareAndSpeak(job) }) report("event=speech prep_full id=${row.id}")
    }

    fun onSpeechDone(id: String) {
        // Marking is best-effort: a failure is reported, never thrown to the player.
        runCatching { markHeard(id) }.onFailure {
            report("event=speech heard_failed id=$id ${it.describe()}")
        }
    }

    fun close() {
        // Set first so that queued jobs stop at their next mayStillSpeak. Clearing the sink also
        // drops a job that is already past its checks.
        closed = true
        sink = null
        preparation.close()
        runCatching { clipSynth.close() }.onFailure {
            report("event=speech clip_close failed ${it.describe()}")
        }
        ttsSynth?.let { tts -> runCatching { tts.close() }.onFailure {
            report("event=speech tts_close failed ${it.describe()}")
        } }
    }

    private fun prepareAndSpeak(job: Pending) {
        // Re-checked because time spent in the queue ages the job.
        if (!mayStillSpeak(job)) return report("event=speech cancelled id=${job.id}")
        // Without a blobId, or when the lookup fails, audio is null and preparePcm moves on to the
        // fallback.
        val audio = job.blobId?.let { id ->
            runCatching { blobs.clip(id, CLIP_WAIT_MS) }
                .onFailure { report("event=speech clip_lookup_failed id=${job.id} ${it.describe()}") }
                .getOrNull()
        }
        val pcm = preparePcm(job, audio) ?: return
        // Checked again because synthesis can take long enough for the session, settings or budget
        // to change.
        if (!mayStillSpeak(job)) return report("event=speech cancelled id=${job.id}")
        // Fails closed: a message whose hidden state can't be read is not spoken.
        if (runCatching { settings.hidden(job.id) }.getOrDefault(true)) {
            return report("event=speech cancelled hidden id=${job.id}")
        }
        val player = sink ?: return
        // If speak throws, it is treated the same as a refusal.
        val accepted = runCatching {
            player.speak(
                SpeechItem(
                    id = job.id,
                    pcm = pcm,
                    remainingLiveMs = job.budgetMs,
                    acceptedAtMs = job.acceptedAtMs,
                    groupId = job.groupId,
                    generation = job.generation,
                ),
            )
        }.getOrDefault(false)
        if (!accepted) report("event=speech refused id=${job.id}")
    }

    // A failed or empty clip result falls through to ttsSynth, which gets null instead of a clip.
    // With no clip and no ttsSynth, no_clip is reported and null ends the job.
    private fun preparePcm(job: Pending, clip: ByteArray?): ShortArray? {
        if (clip == null) report("event=speech no_clip id=${job.id}")
        else {
            runCatching { clipSynth.synthesize(job.text, clip) }
                .onFailure { report("event=speech clip_failed id=${job.id} ${it.describe()}") }
                .getOrNull()?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        val fallback = ttsSynth ?: return null
        return runCatching { fallback.synthesize(job.text, null) }
            .onFailure { report("event=speech tts_failed id=${job.id} ${it.describe()}") }
            .getOrNull()?.takeIf { it.isNotEmpty() }
    }

    // Age is measured from acceptedAtMs. For example, accepted at 10_000 and checked at 11_200
    // gives ageMs 1_200, which is charged against budgetMs.
    private fun mayStillSpeak(job: Pending): Boolean = !closed &&
        settings.sessionCurrent(job.groupId, job.generation) &&
        maySpeak(job.fromSelf, true, job.budgetMs, job.kind, clock.nowMs() - job.acceptedAtMs)

    private fun maySpeak(
        fromSelf: Boolean,
        live: Boolean,
        budgetMs: Long,
        kind: String,
        ageMs: Long,
    ): Boolean = TalkPolicy.decideSpeech(
        TalkPolicy.SpeechIncoming(
            fromSelf = fromSelf,
            live = live,
            remainingMs = TalkPolicy.charge(budgetMs, ageMs),
            kind = kind,
            ageMs = ageMs,
        ),
        speechState(),
    ) == TalkPolicy.SpeechDecision.SPEAK

    // Read fresh on each decision, so a settings change also applies to jobs already queued.
    private fun speechState() = TalkPolicy.SpeechState(
        listen = settings.effectiveListen,
        readAloud = settings.readAloud,
        recording = settings.recording,
        muteWhileRecording = settings.muteWhileRecording,
        catchingUp = settings.catchingUp,
        focusLost = settings.focusLost,
        voiceover = settings.voiceover,
    )

    private fun Throwable.describe(): String =
        "${javaClass.simpleName}: ${message ?: "no message"}"

    // Keeps only the fields the job needs from the row, plus the prepared spoken text.
    private class Pending(
        val id: String,
        val fromSelf: Boolean,
        val kind: String,
        val text: String,
        val blobId: String?,
        val groupId: String,
        val generation: Long,
        val budgetMs: Long,
        val acceptedAtMs: Long,
    )

    companion object { const val CLIP_WAIT_MS = 1_500L }
}
