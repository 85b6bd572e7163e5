package video.pose.app.chat

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide holder for one staged join link. Each new offer replaces the previous input, target
 * and timestamp.
 */
object ChannelLinkRequests {

    private val _pending = MutableStateFlow<JoinInput?>(null)
    val pending: StateFlow<JoinInput?> = _pending

    /** The destination the last offer arrived with, held beside [pending]. */
    private val _target = MutableStateFlow<ShareTarget?>(null)

    /** Bumped on every offer, including a repeat of the same link: a StateFlow
     *  never re-emits equal values, so collectors key on this instead. */
    private val _offerSeq = MutableStateFlow(0L)
    val offerSeq: StateFlow<Long> = _offerSeq
    val target: StateFlow<ShareTarget?> = _target

    /** Set when [pending] came from [offerVideo] rather than [offer]. */
    @Volatile private var fromCard = false

    /** [System.currentTimeMillis] at the last [offer] or [offerVideo]. */
    private var offeredAt: Long = 0L

    /** Stages the link carried by [intent]; returns false when it carries none. */
    fun offer(intent: Intent, now: Long = System.currentTimeMillis()): Boolean {
        // A video link is looked up before a plain token link.
        val video = ChannelLinks.videoOf(intent)
        // A video link carries its own target. A token link's target is read from the intent
        // below.
        val tokenInput = video ?: ChannelLinks.tokenOf(intent)?.let(JoinInput::Link)
        if (tokenInput == null) return false
        _pending.value = tokenInput
        // Marks this as an intent offer, so pendingExpired never reports it expired.
        fromCard = false
        offeredAt = now
        // A null here clears any target left by an earlier offer.
        _target.value = video?.target ?: ChannelLinks.targetOf(intent)
        // Bumped after pending and target are set, so a collector woken by it reads the new
        // values.
        _offerSeq.value = _offerSeq.value + 1
        return true
    }

    /** Stages a video input handed over directly rather than through an intent. */
    fun offerVideo(input: JoinInput.Video, now: Long = System.currentTimeMillis()) {
        _pending.value = input
        fromCard = true
        offeredAt = now
        _target.value = input.target
        _offerSeq.value = _offerSeq.value + 1
    }

    /** Clears [pending], but only if it still holds [input]. */
    fun consume(input: JoinInput) { _pending.compareAndSet(input, null) }

    /** Whether a pending input staged by [offerVideo] is older than [TARGET_TTL_MS]. */
    fun pendingExpired(now: Long = System.currentTimeMillis()): Boolean =
        _pending.value != null && fromCard && now - offeredAt > TARGET_TTL_MS

    /** Whether an input is pending or a still-fresh target is held. */
    fun inFlight(now: Long = System.currentTimeMillis()): Boolean =
        _pending.value != null ||
            (_target.value != null && now - offeredAt <= TARGET_TTL_MS)

    /** Drops the pending input and its target without joining. */
    fun dropPending() { _pending.value = null; _target.value = null }

    /** Drops the held target. */
    fun clearTarget() { _target.value = null }

    /** Takes the staged target, or null when none is held or it is past [TARGET_TTL_MS].
     *  The hold is cleared either way. */
    fun takeTarget(now: Long = System.currentTimeMillis()): ShareTarget? {
        val claimed = _target.value
        _target.value = null
        // Freshness counts from the latest offer. Offered at 0 and taken at 120_001 gives null.
        return claimed?.takeIf { now - offeredAt <= TARGET_TTL_MS }
    }

    /** How long a staged offer stays fresh, in milliseconds. */
    const val TARGET_TTL_MS = 120_000L
}
