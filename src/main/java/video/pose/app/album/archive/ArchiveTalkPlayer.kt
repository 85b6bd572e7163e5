/*
 * Plays one archived voice item at a time through a shared TalkPlayer, and uses a generation
 * counter so that stale requests give up. play bumps the generation under the lock and marks the
 * item current and playing. It then works on a serial lane: it reuses or builds a player outside
 * the lock, adopts it only while its token is current, tags the handoff with the player's owner
 * tag, sets the route and starts playback. Focus, completion and drop callbacks clear state only
 * when the active handoff's owner is that player's tag. stopAndRelease detaches the player and
 * closes it on the lane, and an owner_stuck report makes play refuse from then on.
 */
package video.pose.app.album.archive

import android.content.Context
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import video.pose.app.chat.AndroidTalkFrames
import video.pose.app.chat.DenoisingTalkDecoder
import video.pose.app.chat.MediaTalkFocus
import video.pose.app.chat.MediaTalkTrack
import video.pose.app.chat.SystemTalkClock
import video.pose.app.chat.TalkClock
import video.pose.app.chat.TalkDecoderFactory
import video.pose.app.chat.TalkFocus
import video.pose.app.chat.TalkFrames
import video.pose.app.chat.TalkPlayer
import video.pose.app.chat.TalkRoutePreference
import video.pose.app.chat.TalkTrack

internal class ArchiveTalkPlayer(
    private val context: Context,
    private val routePreference: () -> TalkRoutePreference,
    private val scope: CoroutineScope,
    private val decoderFactory: TalkDecoderFactory = DenoisingTalkDecoder.production,
    private val trackFactory: () -> TalkTrack = { MediaTalkTrack(context) },
    private val frames: TalkFrames = AndroidTalkFrames(),
    private val focusFactory: ((() -> Unit, () -> Unit) -> TalkFocus?)? =
        { onLoss, onGain -> MediaTalkFocus(context, onLoss, onGain) },
    private val clock: TalkClock = SystemTalkClock,
    private val report: (String) -> Unit = {},
    private val lane: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)
) {
    // Holds the item id that should play and, once a player is adopted, that player's tag, which
    // callbacks compare by identity.
    private class Handoff(val id: String) {
        var owner: Any? = null
    }

    private class Built(val player: TalkPlayer, val tag: Any)

    private val lock = Any()
    // Each new play request and each stopAndRelease increments this, so a launched job whose token
    // no longer matches knows it is stale.
    private var generation = 0L
    private var active: Handoff? = null
    private var current: String? = null
    private var player: TalkPlayer? = null
    private var ownerTag: Any? = null
    // Counts detached players whose close has not finished, and play refuses while it is above
    // zero. After stuck is set, the decrement is skipped, so the count stays raised.
    private var releasePending = 0
    private var stuck = false

    private val _playing = MutableStateFlow(false)
    val playing: StateFlow<Boolean> = _playing

    val currentId: String?
        get() = synchronized(lock) { current }
    // True only when no close is outstanding and no owner_stuck report has arrived.
    val releaseSettled: Boolean
        get() = synchronized(lock) { releasePending == 0 && !stuck }

    fun play(result: ArchiveVoiceResult.Ready, admit: () -> Boolean): Boolean {
        if (!admit()) return false
        val voice = result.voice
        val token = synchronized(lock) {
            if (!admit() || stuck || releasePending > 0) return false
            // Asking for the id that is already active returns true without a new generation, so
            // the job already in flight carries on.
            if (current == voice.id && active != null) return true
            generation += 1
            generation.also {
                active = Handoff(voice.id)
                current = voice.id
                _playing.value = true
            }
        }
        // The lane defaults to a dispatcher limited to one thread of parallelism, so play jobs and
        // release closes never run concurrently.
        scope.launch(lane) {
            if (!isCurrent(token) || !admit()) {
                clearIfCurrent(token)
                return@launch
            }
            // The player is built outside the lock; the adoption block is the
            // only place that decides whether this token may own output.
            val existing = synchronized(lock) {
                player?.let { Built(it, ownerTag!!) }
            }
            // A player that is already installed is reused. Otherwise a new one is built, which
            // may later be thrown away.
            val built = existing ?: buildPlayerOffLock()
            if (!isCurrent(token) || !admit()) {
                if (existing == null) discardConstructed(built)
                clearIfCurrent(token)
                return@launch
            }
            val adopted = synchronized(lock) {
                // Adoption is refused when the token is stale, stuck is set or a release is
                // pending. If another job installed a player in the meantime, that player wins
                // over the one built here.
                if (!isCurrentLocked(token) || stuck || releasePending > 0) {
                    null
                } else {
                    player?.let { Built(it, ownerTag!!) }
                        ?: run {
                            player = built.player
                            ownerTag = built.tag
                            built
                        }
                }
            }
            // A mismatch means adoption was refused (null) or an existing player was taken. The
            // newly built player is discarded, and a refusal also ends the job.
            if (adopted !== built) {
                if (adopted == null || existing == null) discardConstructed(built)
                if (adopted == null) {
                    clearIfCurrent(token)
                    return@launch
                }
            }
            synchronized(lock) {
                val owned = active
                // The owner tag is set only while this job is still current and the handoff is
                // still for this voice, so only that player's callbacks can clear it.
                if (isCurrentLocked(token) && owned?.id == voice.id) {
                    owned.owner = adopted.tag
                }
            }
            adopted.player.setRoute(routePreference())
            // The route is set outside the lock, so currency and admission are checked again
            // before playback starts.
            if (!isCurrent(token) || !admit()) {
                clearIfCurrent(token)
                return@launch
            }
            adopted.player.playBacklog(listOf(voice))
        }
        return true
    }

    // Focus loss calls stopAndRelease(true), which detaches whatever player is installed at that
    // moment.
    private fun buildPlayerOffLock(): Built {
        val tag = Any()
        // A refused focus request clears the handoff only if this player owns it.
        val talkFocus = focusFactory?.invoke({ stopAndRelease(true) }, {})?.let { upstream ->
            object : TalkFocus {
                override fun request(): Boolean = upstream.request().also { granted ->
                    if (!granted) synchronized(lock) {
                        if (active?.owner === tag) clearLocked()
                    }
                }
                override fun abandon() = upstream.abandon()
            }
        }
        val built = TalkPlayer(
            decoders = decoderFactory,
            track = trackFactory,
            frames = frames,
            focus = talkFocus,
            clock = clock,
            report = { message ->
                if (message.contains("owner_stuck")) synchronized(lock) { stuck = true }
                report("event=archive talk $message")
            },
            onFailure = { report("event=archive talk failed $it") },
            onBacklogItemDone = { id ->
                synchronized(lock) {
                    // Both the tag and the id must match, so a late done event for an earlier item
                    // cannot clear a newer handoff.
                    if (active?.owner === tag && active?.id == id) clearLocked()
                }
            },
            onBacklogItemDropped = { id, reason ->
                report("event=archive talk dropped $reason")
                synchronized(lock) {
                    if (active?.owner === tag && active?.id == id) clearLocked()
                }
            }
        )
        return Built(built, tag)
    }

    // Closes the player only if it was not installed meanwhile, and ignores any failure from
    // close.
    private fun discardConstructed(built: Built) {
        val adopted = synchronized(lock) { player === built.player }
        if (!adopted) runCatching { built.player.close() }
    }

    fun stopAndRelease(focusLoss: Boolean = false) {
        val toRelease = synchronized(lock) {
            generation += 1
            active = null
            current = null
            _playing.value = false
            val detached = player
            player = null
            // With no player installed, state is still cleared and the method returns without
            // launching a release.
            if (detached != null) releasePending += 1
            detached
        } ?: return
        scope.launch(lane) {
            try {
                // On focus loss the player is told first and then closed, in that order.
                if (focusLoss) toRelease.focusLost()
                toRelease.close()
            } finally {
                synchronized(lock) {
                    if (!stuck) releasePending -= 1
                }
            }
        }
    }

    fun stop() = stopAndRelease()

    // Queues a marker job on the lane after the release and waits up to timeoutMs for it to run,
    // 2000 ms by default. It returns false on timeout, on a pending release or when stuck is set.
    suspend fun stopAndAwaitReleased(timeoutMs: Long = 2_000L): Boolean {
        stopAndRelease()
        val sealed = CompletableDeferred<Unit>()
        scope.launch(lane) { sealed.complete(Unit) }
        val completed = withTimeoutOrNull(timeoutMs) { sealed.await(); true } == true
        return completed && releaseSettled
    }

    private fun clearLocked() {
        active = null
        current = null
        _playing.value = false
    }

    private fun isCurrent(token: Long): Boolean = synchronized(lock) { isCurrentLocked(token) }
    // A token is current only while it equals generation. For example, play takes token 5, then
    // stop raises generation to 6, and the job's checks fail.
    private fun isCurrentLocked(token: Long): Boolean = token == generation
    private fun clearIfCurrent(token: Long) {
        synchronized(lock) { if (isCurrentLocked(token)) clearLocked() }
    }
}
