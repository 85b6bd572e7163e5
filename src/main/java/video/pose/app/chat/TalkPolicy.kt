package video.pose.app.chat

import kotlin.math.min

/**
 * Voice-first chat: the autoplay/backlog policy as pure functions.
 * Callers gather state and act on the decision; they must not re-derive it.
 *
 * Rules:
 * - Autoplay iff: listening on, voice message, not from self, live with budget left, not catching
 *   up, focus held, no voiceover, not talking yourself, not muted by recording, and the talker is
 *   admitted or fewer than [MAX_LIVE_TALKERS] talkers are live.
 * - Talking yourself mutes an incoming voice; the other blocked cases backlog it.
 * - The live budget is capped by [LIVE_WINDOW_MS] ([liveBudget]) and charged by elapsed time
 *   ([charge]/[ageFirstAcceptance]).
 * - The talk-start tone is gated by [talkToneAllowed].
 */
object TalkPolicy {

    /** Live window: the largest live budget a voice can carry ([liveBudget]). */
    const val LIVE_WINDOW_MS = 15_000L

    /**
     * At most this many inbound talkers autoplay at once. [admit] lets an already-active talker
     * through and admits a new one only while fewer than this many are active.
     */
    const val MAX_LIVE_TALKERS = 3
    /**
     * An already-active talker always passes, even at the cap. A new one passes only while the set
     * holds at most two.
     */
    fun admit(activeIds: Set<String>, candidateId: String): Boolean =
        candidateId in activeIds || activeIds.size < MAX_LIVE_TALKERS

    const val MIN_PRESS_MS = 300L
    const val IDLE_TIMEOUT_MS = 60_000L
    const val CAP_MS = 30_000L
    const val MAX_LATE_ITEMS = 8
    const val LATE_WINDOW_MS = 120_000L
    const val LATE_END_MARGIN_MS = 1_000L
    const val OLD_VOICE_PROMPT_GAP_MS = 120_000L
    const val OLD_VOICE_PROMPT_MAX_AGE_MS = 60_000L

    /** Jitter-buffer tuning. */
    const val JITTER_TARGET_MS = 300
    const val JITTER_MAX_MS = 900
    const val JITTER_STEP_UP_MS = 150
    const val JITTER_STEP_DOWN_MS = 50
    const val JITTER_CLEAN_MS = 5_000
    const val PLC_MAX_MS = 60

    const val CUSHION_MS = 150
    const val FADE_MS = 5

    const val BACKLOG_GAP_MS = 300L

    /** Old-voice size limits. */
    const val OLD_VOICE_MAX_BYTES = 98_304
    const val OLD_VOICE_MAX_SAMPLES = 120_000

    /** Text older than this is not read aloud. */
    const val SPEECH_MAX_AGE_MS = 60_000L

    fun audibleWhileRecording(muteWhileRecording: Boolean): Boolean = !muteWhileRecording

    /** Talk-start tone: tones on, not muted by recording, no voiceover. */
    fun talkToneAllowed(
        tonesOn: Boolean,
        recording: Boolean,
        muteWhileRecording: Boolean,
        voiceover: Boolean = false,
    ): Boolean = tonesOn && (!recording || !muteWhileRecording) && !voiceover

    /** Talking is not allowed while a voiceover runs. */
    fun talkAllowedDuringVoiceover(voiceover: Boolean): Boolean = !voiceover

    enum class Decision { AUTOPLAY, MUTE, BACKLOG, SILENT }

    data class Incoming(
        val fromSelf: Boolean,
        val live: Boolean,
        val remainingMs: Long,
        val kind: String = "voice",
        val admitted: Boolean = false,
    )

    /**
     * Live voice is gated on listening being on; own messages and non-voice kinds stay silent.
     * A playable voice autoplays, is muted while you talk, and otherwise goes to the backlog.
     */
    fun decide(incoming: Incoming, state: State): Decision {
        if (!state.listen) return Decision.SILENT
        /**
         * The kind must equal "voice" exactly. Any other string stays silent.
         */
        if (incoming.fromSelf || incoming.kind != "voice") return Decision.SILENT
        /**
         * Lost focus or a voiceover backlogs even a voice that is no longer live, because this
         * check runs before liveness.
         */
        if (state.focusLost || state.voiceover) return Decision.BACKLOG
        if (!incoming.live || incoming.remainingMs <= 0L || state.catchingUp) return Decision.BACKLOG
        /**
         * Only a live voice with budget left, while not catching up, reaches this point. An
         * expired voice that arrives while you talk is backlogged, not muted. Talking also
         * outranks recording, so it mutes even when recording would backlog.
         */
        if (state.selfTalking) return Decision.MUTE
        if (state.recording && state.muteWhileRecording) return Decision.BACKLOG
        /**
         * An admitted talker skips the cap. Any other talker is backlogged once three or more are
         * live, matching the limit in [admit].
         */
        if (!incoming.admitted && state.liveTalkers >= MAX_LIVE_TALKERS) return Decision.BACKLOG
        return Decision.AUTOPLAY
    }

    /** Charge elapsed time against a remaining budget, never going below zero. */
    fun charge(remainingMs: Long, queueMs: Long): Long = (remainingMs - queueMs).coerceAtLeast(0L)

    /**
     * Remaining live budget for a voice arriving now: the carried budget, capped by what the
     * server age leaves of the live window and by the live window itself.
     */
    fun liveBudget(carriedMs: Long, serverAgeMs: Long?): Long {
        // A null server age grants the full window. Example: carried 20000, age 9000 gives credit
        // 6000 and a budget of 6000. An age of 15000 or more gives zero. The final cap keeps a
        // negative age from lifting the budget above 15000.
        val credit = serverAgeMs?.let { (LIVE_WINDOW_MS - it).coerceAtLeast(0L) } ?: LIVE_WINDOW_MS
        return carriedMs.coerceAtMost(credit).coerceAtMost(LIVE_WINDOW_MS)
    }

    /** Charge the first entry's budget by the time since it was accepted. */
    fun ageFirstAcceptance(firstBudgetMs: Long, acceptedAtMs: Long, nowMs: Long): Long =
        charge(firstBudgetMs, nowMs - acceptedAtMs)

    /** Keep the stricter budget for a retried message; without a first budget the retry's counts. */
    fun keptOnRetry(firstRemainingMs: Long?, retryCarriedMs: Long): Long =
        min(firstRemainingMs ?: retryCarriedMs, retryCarriedMs)

    enum class LateDecision { AUTOPLAY, BACKLOG, SILENT }

    /**
     * Late-arrival twin of [decide]: own, non-voice, excluded and incomplete messages stay silent;
     * blocked playback or an age past [LATE_WINDOW_MS] backlogs, the rest autoplays.
     */
    fun decideLate(incoming: LateIncoming, state: State): LateDecision {
        if (!state.listen) return LateDecision.SILENT
        if (incoming.fromSelf || incoming.kind != "voice" || incoming.excluded) return LateDecision.SILENT
        // An incomplete late message is not played.
        if (!incoming.complete) return LateDecision.SILENT
        // Live talkers and own talk are not checked in this function. [lateMayStart] gates when a
        // late voice may begin.
        if (state.focusLost || state.voiceover) return LateDecision.BACKLOG
        if (state.recording && state.muteWhileRecording) return LateDecision.BACKLOG
        // Only the send-to-receive time is checked here. Time waited afterwards is counted by
        // [lateStale] and [lateFits].
        if (incoming.sentToReceiveMs > LATE_WINDOW_MS) return LateDecision.BACKLOG
        return LateDecision.AUTOPLAY
    }

    data class State(
        val listen: Boolean,
        val recording: Boolean = false,
        val muteWhileRecording: Boolean = false,
        val catchingUp: Boolean = false,
        val focusLost: Boolean = false,
        val selfTalking: Boolean = false,
        /** Inbound talkers currently live (admission gate). */
        val liveTalkers: Int = 0,
        /** A voiceover is running. */
        val voiceover: Boolean = false,
    )

    data class LateIncoming(
        val fromSelf: Boolean,
        val kind: String,
        val complete: Boolean,
        /** Time from send to receipt. */
        val sentToReceiveMs: Long,
        val excluded: Boolean,
    )

    fun lateAge(sentToReceiveMs: Long, waitedMs: Long): Long =
        sentToReceiveMs.coerceAtLeast(0L) + waitedMs.coerceAtLeast(0L)

    /**
     * Negative inputs count as zero. Example: 100000 from send to receipt, 5000 waited, 10000 of
     * play and the 1000 margin make 116000, which fits within 120000.
     */
    fun lateFits(sentToReceiveMs: Long, waitedMs: Long, playMs: Long): Boolean =
        lateAge(sentToReceiveMs, waitedMs) +
            playMs.coerceAtLeast(0L) + LATE_END_MARGIN_MS <= LATE_WINDOW_MS

    fun lateStale(sentToReceiveMs: Long, waitedMs: Long): Boolean =
        lateAge(sentToReceiveMs, waitedMs) > LATE_WINDOW_MS

    /**
     * A late voice starts only when nothing live is playing, not merely below the talker cap.
     */
    fun lateMayStart(liveTalkers: Int, selfTalking: Boolean): Boolean = liveTalkers == 0 && !selfTalking

    data class SpeechIncoming(
        val fromSelf: Boolean,
        val live: Boolean,
        val remainingMs: Long,
        val kind: String = "text",
        val ageMs: Long = 0L,
    )

    enum class SpeechDecision { SPEAK, SKIP }

    data class SpeechState(
        val listen: Boolean,
        val readAloud: Boolean,
        val recording: Boolean = false,
        val muteWhileRecording: Boolean = false,
        val catchingUp: Boolean = false,
        val focusLost: Boolean = false,
        val voiceover: Boolean = false,
    )

    /** Read-aloud: speak live text from others only when listening and reading aloud are on. */
    fun decideSpeech(incoming: SpeechIncoming, state: SpeechState): SpeechDecision {
        if (!state.listen || !state.readAloud) return SpeechDecision.SKIP
        if (incoming.fromSelf || incoming.kind != "text") return SpeechDecision.SKIP
        if (!incoming.live || incoming.remainingMs <= 0L) return SpeechDecision.SKIP
        if (state.catchingUp || state.focusLost || state.voiceover) return SpeechDecision.SKIP
        if (state.recording && state.muteWhileRecording) return SpeechDecision.SKIP
        // Text that has waited too long is not read aloud.
        if (incoming.ageMs > SPEECH_MAX_AGE_MS) return SpeechDecision.SKIP
        return SpeechDecision.SPEAK
    }

    /** Read-aloud may start only when no live talker, own talk or backlog is playing. */
    fun speechMayStart(liveTalkers: Int, selfTalking: Boolean, backlogPlaying: Boolean): Boolean =
        liveTalkers == 0 && !selfTalking && !backlogPlaying
}
