package video.pose.app.rider

import android.view.Surface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import video.pose.app.ui.t
import video.pose.core.media.ReplayManifestResult

/**
 * Owns what is rendered into the local preview while a replay session is open.
 */
class RiderReplay : AutoCloseable {

    enum class Outcome {
        CLOSED,
        LOOKING,
        WAITING_UPLOAD,
        WAITING_MEDIA,
        SERVER_UNREACHABLE,
        BUFFERING,
        BUFFERING_INCOMPLETE,
        BUFFERING_UNREACHABLE,
        LOADED,
        FIRST_FRAME,
        PLAYING,
        ENDED,
        TRUNCATED,
        REST_NOT_SHOWN,
        UNAVAILABLE,
        TIMING_UNTRUSTED,
        REST_TIMING_UNTRUSTED,
        TIMING_PENDING,
        CANNOT_BE_SHOWN,
        PAIRING_ENDED,
        AUTHORITY_CHANGED,
        PLAYER_ERROR,
    }

    @Volatile
    private var closed = false

    private var live: Surface? = null

    private var pictures = 0L
    private var presses = 0L

    @Volatile
    internal var session: Session? = null

    private var surface: Surface? = null
    private lateinit var log: (String) -> Unit
    internal lateinit var elapsedMs: () -> Long
    private lateinit var root: CoroutineScope
    internal lateinit var state: MutableStateFlow<View>

    // Surfaces that must not be handed to the player again until their last picture is removed.
    private val tainted: HashSet<Surface> = HashSet()
    private val destroyed: HashSet<Surface> = HashSet()

    private fun refused(current: Session, unpaired: Boolean) {
        // Revoked is marked at once, before the launched stop runs.
        if (unpaired) current.revoked = true
        cut(current, "authority")
        current.scope.launch {
            // The session may have been replaced or closed before this runs.
            if (session !== current) return@launch
            if (unpaired) {
                revoke(current)
            } else {
                stop(
                    current,
                    "REFUSED",
                    t(
                        "Replay stopped: the server does not give this phone that recording.",
                        "\u56de\u653e\u5df2\u505c\u6b62\uff1a\u670d\u52a1\u5668\u4e0d\u5411\u672c\u673a\u63d0\u4f9b\u90a3\u6bb5\u5f55\u50cf\u3002",
                    ),
                    Outcome.AUTHORITY_CHANGED,
                )
            }
        }
    }

    fun attachSurface(next: Surface?) {
        main()
        if (next != null) live = next
        // A tainted surface still becomes live but is never handed to the player; with no usable
        // target, the player is asked to release instead.
        surface = if (next != null && next !in tainted) next else null
        if (closed) return
        // A stopped or terminal session never gets a surface back.
        val current = session?.takeIf { it.stopped == null && !it.terminal } ?: return
        val owner = current.owner ?: return
        val target = surface
        if (target != null) {
            owner.attachSurface(target)
        } else if (!owner.releaseSurface()) {
            log("surface: the player did not let go of it in time")
        }
    }

    fun surfaceDestroyed(gone: Surface) {
        main()
        // Identity checks keep a late callback for an older surface from clearing the current one.
        if (live === gone) live = null
        if (surface === gone) surface = null
        if (!closed) {
            val owner = session?.owner
            if (owner != null && !owner.releaseSurface()) {
                log("surface: the player did not let go of it in time")
            }
        }
        // Only tainted surfaces are tracked here, and one becomes usable again only after both
        // this destroy and a later picture removal.
        if (gone in tainted) destroyed.add(gone)
    }

    fun pictureRemoved(picture: Long, surface: Surface) {
        main()
        // Both removals consume entries, so a destroyed, tainted surface leaves both sets even
        // when no session is waiting on it.
        if (!destroyed.remove(surface)) return
        if (!tainted.remove(surface)) return
        val current = session ?: return
        // Only the exact surface and picture the session waits on count; any other removal just
        // untaints the surface.
        if (current.awaitingBlank !== surface || current.awaitingPicture != picture) return
        current.awaitingBlank = null
        current.blankedMs = elapsedMs()
        if (current.terminal) ended(current) else fenced(current)
    }

    /** Wakes the current session's manual check, if it is waiting for one. */
    fun checkAgain() {
        main()
        session?.manual?.trySend(Unit)
    }

    /** Hide one capture locally. */
    fun closeReplay() {
        main()
        // With no open session, nothing is released and no state is published.
        session ?: return
        release()
        state.value = View(generation = presses, pictures = pictures)
    }

    override fun close() {
        main()
        if (closed) return
        release()
        // Set only after release has run; a second close returns at once.
        closed = true
        root.cancel()
        state.value = View(generation = presses, pictures = pictures)
    }

    private fun release() {
        val old = session ?: return
        // Cleared first, so session coroutines that compare session with their own session return
        // without acting.
        session = null
        old.selected = null
        old.cursor.fence()
        if (old.fencing.get()) fenceLine(old, "closed")
        old.owner?.let { player ->
            surface?.let { player.releaseSurface() }
            // The released callback is passed only while a fence is in progress.
            player.close(if (old.fencing.get()) released(old) else null)
        }
        old.owner = null
        old.reader = null
        old.feed.close()
        old.scope.cancel()
        line(old, "CLOSED", null)
    }

    /** Pairing was removed: the session stops for good. */
    internal fun revoke(current: Session) {
        current.revoked = true
        stop(
            current,
            "REVOKED",
            t(
                "Replay stopped: this camera is no longer paired with this phone.",
                "\u56de\u653e\u5df2\u505c\u6b62\uff1a\u90a3\u53f0\u76f8\u673a\u5df2\u4e0d\u518d\u4e0e\u672c\u673a\u914d\u5bf9\u3002",
            ),
            Outcome.PAIRING_ENDED,
        )
    }

    private fun feedDenied(current: Session, result: ReplayManifestResult) {
        // Results for a replaced or stopped session are ignored, and result kinds other than
        // Refused and Page change nothing.
        if (session !== current || current.stopped != null) return
        when (result) {
            is ReplayManifestResult.Refused -> refused(current, result.code == "not_paired")
            is ReplayManifestResult.Page -> {
                cut(current, "timing")
                current.scope.launch {
                    stop(current, "TIMING_UNTRUSTED", RiderReplay.TIMING_UNTRUSTED, Outcome.TIMING_UNTRUSTED)
                }
            }
            else -> Unit
        }
    }

    internal fun cloudForLab(): Boolean {
        main()
        val current = session ?: return false
        // Reopens the current selection; false means no session was open.
        open(current.selection, null, current.aspect, true)
        return true
    }

    private fun cloudHandoff(current: Session) {
        if (session !== current || current.stopped != null || current.terminal) return
        // Set before fencing, so the session is already cloud-only when the fence starts.
        current.cloudOnly = true
        fence(current, "route")
    }

    private fun stop(current: Session, stage: String, text: String, outcome: Outcome) {
        // One terminal reason is enough; the first one stays.
        if (current.stopped != null) return
        current.stopped = Triple(stage, text, outcome)
        // A failed fence keeps its own cause; every other stop cuts as an authority change.
        cut(current, if (stage == "FENCE_FAILED") current.cause else "authority")
        render(current)
    }

}
