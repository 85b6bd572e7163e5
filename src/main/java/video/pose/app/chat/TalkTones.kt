/*
 * Plays a short start tone and end tone for each talk, each built once from TalkChime PCM and
 * cached. Shared talk state sits under lock: closed, latest and ended. The track fields are read
 * and written inside posted tasks, not under the lock. Every cue is posted, either through the
 * injected post or onto a HandlerThread started on first use. Each queued task checks the talk's
 * state again before playing, so a stale or late tone is skipped. close marks the object closed
 * and posts the release of both tracks behind any queued cues.
 */
package video.pose.app.chat

import android.content.Context
import android.os.Handler
import android.os.HandlerThread

class TalkTones(
    private val route: () -> TalkToneRoute,
    private val clock: TalkClock,
    private val newTrack: (ShortArray) -> TalkToneTrack,
    private val post: ((Runnable) -> Unit)?,
) : TalkCues {
    private val lock = Any()
    private var startTrack: TalkToneTrack? = null
    private var endTrack: TalkToneTrack? = null
    /**
     * latest is the newest started talk id, and ended is the most recently ended one; start
     * ignores the id held in ended.
     */
    private var latest: String? = null
    private var ended: String? = null
    private var handler: Handler? = null
    private var thread: HandlerThread? = null
    private var closed = false

    /**
     * Passing null for post selects the lazily started HandlerThread path in dispatch.
     */
    constructor(context: Context, route: () -> TalkToneRoute, clock: TalkClock = SystemTalkClock) :
        this(route, clock, { pcm -> StaticToneTrack(context.applicationContext, pcm) }, null)

    /** Builds both tone tracks ahead of the first talk. */
    override fun prepare() {
        dispatch {
            if (synchronized(lock) { closed }) return@dispatch
            track(true)
            track(false)
        }
    }

    override fun start(
        talkId: String,
        playByMs: Long,
    ) {
        synchronized(lock) {
            // A start arriving after its own end is dropped; for example, end("a") followed by
            // start("a") plays nothing.
            if (closed || ended == talkId) return
            latest = talkId
        }
        // Still the newest unfinished talk, and its start tone is not yet late.
        val current = {
            val live = synchronized(lock) { !closed && latest == talkId && ended != talkId }
            live && clock.nowMs() <= playByMs
        }
        // For example, with playByMs 1000 the start tone is skipped if the task runs at 1050, or
        // if start("b") came in meanwhile.
        dispatch {
            if (!current()) return@dispatch
            val tone = track(true) ?: return@dispatch
            sound(tone, true, current)
        }
    }

    override fun end(
        talkId: String,
    ) {
        synchronized(lock) {
            if (closed) return
            // ended is recorded even when this talk is not the latest, so a late start for the
            // same id stays blocked.
            ended = talkId
            // Only the newest talk gets an end tone; start("a"), start("b"), end("a") plays
            // nothing for "a".
            if (latest != talkId) return
        }
        val current = { synchronized(lock) { !closed && latest == talkId } }
        dispatch {
            if (!current()) return@dispatch
            val tone = track(false) ?: return@dispatch
            sound(tone, false, current)
        }
    }

    override fun close() {
        val owner =
            synchronized(lock) {
                // A second close returns at once; closed makes later cues and dispatches do
                // nothing.
                if (closed) return
                closed = true
                handler
            }
        // The tracks are released on the thread that plays them.
        val release =
            Runnable {
                runCatching { startTrack?.release() }
                runCatching { endTrack?.release() }
                startTrack = null
                endTrack = null
            }
        runCatching {
            // release is queued before quitSafely, which still runs messages already queued, so
            // the tracks are freed on their own thread.
            if (post != null) {
                post.invoke(release)
            } else if (owner != null) {
                owner.post(release)
                thread?.quitSafely()
            }
        }
    }

    private fun dispatch(block: () -> Unit) {
        // Failures in the block and in posting are swallowed, so a cue never throws to its caller.
        val task = Runnable { runCatching(block) }
        runCatching {
            if (post != null) {
                post.invoke(task)
            } else {
                // The handler is created under the lock, so concurrent callers share one thread;
                // nothing is posted after close.
                val owner = synchronized(lock) { if (closed) null else ownerLocked() }
                owner?.post(task)
            }
        }
    }

    // Lazily starts the tone thread; the caller holds the lock.
    private fun ownerLocked(): Handler {
        handler?.let { return it }
        val started = HandlerThread("pose-talk-tones").also { it.start() }
        thread = started
        return Handler(started.looper).also { handler = it }
    }

    // Returns the cached track for the cue, building it on first use; null if building fails.
    private fun track(start: Boolean): TalkToneTrack? {
        (if (start) startTrack else endTrack)?.let { return it }
        val pcm = if (start) TalkChime.tone(START_HZ, START_MS) else TalkChime.tone(END_HZ, END_MS)
        // A failed build returns null and leaves the field empty, so the next cue tries again.
        val built = runCatching { newTrack(pcm) }.getOrNull() ?: return null
        if (start) startTrack = built else endTrack = built
        return built
    }

    // A track that fails to play is released and rebuilt on the next cue.
    private fun sound(
        tone: TalkToneTrack,
        start: Boolean,
        current: () -> Boolean,
    ) {
        // If the route lookup fails, the tone is skipped but the track is kept.
        val facts = runCatching { route() }.getOrNull() ?: return
        // The route lookup may take time, so liveness is checked again right before playing.
        if (!current()) return
        val played = runCatching { tone.play(facts.gain, facts.speaker) }
        if (played.isFailure) {
            runCatching { tone.release() }
            if (start) startTrack = null else endTrack = null
        }
    }

    companion object {
        const val START_HZ = 1175.0
        const val START_MS = 80
        const val END_HZ = 587.0
        const val END_MS = 120
        const val LEAD_IN_MS = 200L
        const val START_PLAY_BY_MS = 80L
    }
}
