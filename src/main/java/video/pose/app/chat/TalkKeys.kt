/*
 * Tracks one push-to-talk press of the volume-down key under a lock. down creates a press and
 * passes it to start as the hold token, admit binds a talk id to that same token and opens it, and
 * up or fence ends the press and stops its talk. start and stop run outside the lock, but open
 * runs inside it. A refused first DOWN makes its repeats and its UP go unconsumed.
 */
package video.pose.app.chat

import android.view.KeyEvent

/**
 * Routes the volume-down key to push-to-talk. Only a key from an internal,
 * non-virtual device may own a press, and auto-repeated DOWNs never start a
 * new talk.
 */
internal class TalkKeys(
    private val enabled: () -> Boolean,
    private val listen: () -> Boolean,
    private val canTalk: () -> Boolean,
    private val start: (hold: Any) -> Unit,
    private val stop: (talkId: String) -> Unit,
) {
    private class Press {
        var admitted = false
        var talkId: String? = null
    }

    private var press: Press? = null
    private var declined = false
    private val lock = Any()

    fun accepts(keyCode: Int, external: Boolean): Boolean =
        !external && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && enabled()

    fun accepts(event: KeyEvent): Boolean =
        accepts(event.keyCode, !event.fromInternalTalkDevice())

    fun down(repeat: Int): Boolean {
        val begun = synchronized(lock) {
            // An existing press swallows every further DOWN, repeats included.
            press?.let { return true }
            if (repeat == 0) declined = false
            else if (declined) return false
            if (!enabled()) return false
            // A repeat with no press, such as one after a failed start, is consumed but starts
            // nothing.
            if (repeat != 0) return true
            if (!canTalk()) {
                declined = true
                return false
            }
            Press().also { press = it }
        }
        // start runs outside the lock; a failed start drops the press it began.
        if (runCatching { start(begun) }.isFailure) {
            // Clears the press only if it is still this one, so a newer press survives.
            synchronized(lock) { if (press === begun) press = null }
        }
        return true
    }

    fun admit(token: Any, talkId: String, open: () -> Boolean): Boolean = synchronized(lock) {
        val current = press
        // The token must be this exact press, and a press can be admitted at most once.
        if (current == null || current !== token || current.admitted || !enabled() || !listen()) return false
        current.admitted = true
        current.talkId = talkId
        val started = runCatching { open() }.getOrDefault(false)
        // admitted stays true, so a failed open cannot be retried on this press.
        if (!started) current.talkId = null
        started
    }

    fun up(): Boolean {
        synchronized(lock) {
            // The DOWN was refused, so its UP is refused as well.
            if (declined) {
                declined = false
                return false
            }
        }
        return endPress()
    }

    fun fence() {
        endPress()
    }

    private fun endPress(): Boolean {
        val stopId = synchronized(lock) {
            val current = press ?: return false
            press = null
            current.talkId
        }
        // A failing stop is ignored because the press is already cleared.
        if (stopId != null) runCatching { stop(stopId) }
        return true
    }

    fun stopRequested() {
        // Blocks any later admit and keeps endPress from calling stop.
        synchronized(lock) { press?.let { it.admitted = true; it.talkId = null } }
    }

    fun onTalkFinished(talkId: String) {
        // Only a matching id is cleared, so UP will not stop a talk that already finished.
        synchronized(lock) { press?.takeIf { it.talkId == talkId }?.talkId = null }
    }
}

/** Routes a key to recording when recording accepts it, otherwise to talk when talk accepts it. */
internal fun routeKey(
    recordingAccepts: Boolean,
    recording: () -> Boolean,
    talkAccepts: () -> Boolean,
    talk: () -> Boolean,
): Boolean = if (recordingAccepts) recording() else talkAccepts() && talk()
