package video.pose.app.ui.album.compare

import android.content.Context
import android.os.Handler
import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import video.pose.app.album.Playable
import video.pose.app.album.WATCH_SPEEDS
import video.pose.app.chat.state.AccountCommitFence
import video.pose.app.media.playback.PlayerSound
import video.pose.app.media.playback.SlowSpeedAudio
import video.pose.app.ui.album.SharedPlayers

/**
 * Plays two to four panes against one shared timeline.
 *
 * Every pane belongs to one generation. Listeners and watchers capture that generation and only
 * apply state while it is still the live one; [open] bumps it, and so do [release] and failures.
 * [admitted] is checked before anything is resumed, so a withdrawn admission fails the group.
 */
class CompareGroupController(
    internal val context: Context,
    private val scope: CoroutineScope,
    private val playerFactory: (Context) -> Player = { SharedPlayers.newPlayer(it) },
    /** Whether playback is still admitted; every listener checks it before acting. */
    private val admitted: () -> Boolean = { true },
    /** Monotonic milliseconds; injectable so the tick is testable without a clock. */
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) {
    companion object {
        /** The group has reached its common end, within [END_SLACK_US]. A common duration of 0
         *  has no common end to reach. */
        fun atCommonEnd(positionUs: Long, commonUs: Long): Boolean =
            commonUs > 0L && positionUs >= commonUs - END_SLACK_US

        const val MIN_PANES = 2
        const val MAX_PANES = 4

        /** The failure reason when admission is withdrawn. */
        const val ADMISSION_WITHDRAWN = "capture priority"

        /** The shortest spacing between two drift corrections of one pane during the tick. */
        const val DRIFT_SPACING_MS = 3_000L

        /** How close to the common end a play restarts from zero. */
        const val END_SLACK_US = 250_000L

        /** While scrubbing, a seek is issued fast only when the previous one took longer than this. */
        const val FAST_SEEK_AFTER_MS = 120L

        /** A seek still buffering after this long is settled anyway. */
        const val SEEK_WATCHDOG_MS = 3_000L

        /** The tick's cadence. */
        const val TICK_MS = 100L
    }

    /** True while the group plays unstalled or a pane plays solo: the tick only runs then. */
    private val running = MutableStateFlow(false)

    private val state = MutableStateFlow(CompareView())
    /** The one published value. */
    val view: StateFlow<CompareView> = state.asStateFlow()

    /** The panes' players; null entries are panes without a player. */
    val players: List<Player?> get() = panes.map { it.player }

    private var panes = listOf<PaneState>()
    private var ownedPlayables = listOf<Playable>()
    internal var generation = 0L
    @Volatile
    internal var released = false

    private var phase = ComparePhase.IDLE
    private var focus = 0
    private var positionUs = 0L
    private var playing = false
    private var speed = 1f
    private var muted = false
    private var level = 1f
    private var atEnd = false
    private var error: String? = null
    private var pendingSeek = false
    private val solo = LinkedHashSet<Int>()
    /** A scrub paused a playing group; ending the scrub resumes it. */
    private var resumeAfterScrub = false
    /** Play waits for every in-flight seek to settle before it resumes. */
    private var resumeWhenSettled = false

    /** True while the timeline follows a touch. */
    var scrubbing: Boolean = false
        private set

    /** Monotonic ms of the last tick. */
    private var lastTickMs = 0L

    /** One beat advances the shared timeline and corrects drift. */
    private val ticker = scope.launch {
        while (isActive) {
            // Suspend while nothing plays and nothing is soloing.
            running.first { it }
            delay(TICK_MS)
            when {
                released -> Unit
                playing && phase == ComparePhase.READY && !stalled() -> tick(clock())
                // A solo pane still publishes its position.
                solo.isNotEmpty() -> publish()
            }
        }
    }

    val aligning = MutableStateFlow(false)

    // --- opening ------------------------------------------------------------------------------

    /**
     * Build a complete generation from [panes] or reject it. On rejection nothing is adopted and
     * the players and playables are released.
     */
    suspend fun open(panes: List<ComparePane>): Boolean {
        if (released) {
            // Already released: close what arrived instead of adopting it.
            val close = { panes.forEach { runCatching { it.playable.close() } } }
            // While this thread holds the fence monitor, closing is posted to the main looper
            // rather than run inline.
            if (Thread.holdsLock(AccountCommitFence.monitor)) {
                Handler(context.mainLooper).post { close() }
            } else {
                close()
            }
            return false
        }
        // Everything captured under the previous generation is dead from here on.
        generation++
        val gen = generation
        releasePlayers()
        // Records the arriving playables first, so every abort below closes them together with any
        // players.
        ownedPlayables = panes.map { it.playable }
        // Panes are emptied before any abort, so abort's releasePlayers touches only the new
        // playables and no stale pane.
        this.panes = emptyList()
        if (!admitted()) return abort(ADMISSION_WITHDRAWN)
        phase = ComparePhase.IDLE
        focus = 0
        positionUs = 0L
        speed = 1f
        playing = false
        atEnd = false
        solo.clear()
        error = null
        pendingSeek = false
        scrubbing = false
        resumeAfterScrub = false
        resumeWhenSettled = false
        lastTickMs = clock()
        publish()

        if (panes.size !in MIN_PANES..MAX_PANES) {
            return abort("a comparison needs two to four panes")
        }

        // The returns inside map leave open itself, since map is inlined.
        val timelined = panes.map { pane ->
            if (pane.playable.fenced.value) {
                return abort("a pane's copy may no longer be shown")
            }
            val cumulative = CompareModel.timelineDurations(
                pane.playable.items.map { it.durationUs },
            ) ?: return abort("a pane's timeline is unknown")
            if (pane.playable.items.size != cumulative.size) {
                return abort("a pane's files do not match its timeline")
            }
            PaneState(pane, cumulative, gen)
        }
        this.panes = timelined
        phase = ComparePhase.PREPARING
        publish()

        // Create and prepare each player, re-checking the generation around every step.
        for ((index, state) in timelined.withIndex()) {
            if (stale(gen)) return abort(ADMISSION_WITHDRAWN)
            var player: Player
            try {
                player = playerFactory(context)
            } catch (e: Throwable) {
                return abort("a comparison player could not be created")
            }
            // The generation went stale while the player was created: release it, don't adopt it.
            if (stale(gen)) {
                // This player is not yet on any pane, so releasePlayers would never reach it; it
                // is released here.
                runCatching { player.release() }
                return abort(ADMISSION_WITHDRAWN)
            }
            // Attached before it is configured, so a failed prepare is released by abort.
            state.player = player
            runCatching {
                player.addListener(PaneListener(index, state))
                player.setMediaItems(state.pane.playable.items.map { MediaItem.fromUri(it.uri) })
                player.volume = volumeFor(index)
                player.playbackParameters = SlowSpeedAudio.parameters(speed)
                player.prepare()
            }.onFailure {
                return abort("a comparison player could not be prepared")
            }
            if (stale(gen)) return abort(ADMISSION_WITHDRAWN)
        }
        for (state in timelined) {
            // Fail the group once a pane's copy is fenced.
            state.fenceJob = scope.launch {
                state.pane.playable.fenced.first { it }
                if (!released && state.generation == generation) {
                    fail("a pane's copy may no longer be shown")
                }
            }
        }
        publish()
        return true
    }

    private fun stale(captured: Long): Boolean =
        released || captured != generation || !admitted()

    private fun abort(reason: String): Boolean {
        playing = false
        solo.clear()
        pendingSeek = false
        releasePlayers()
        // After release, phase stays RELEASED and the generation is not bumped again.
        if (!released) {
            generation++
            error = reason
            phase = ComparePhase.FAILED
        }
        publish()
        return false
    }

    /** A pane failed under its player: the group fails as a visible state. */
    internal fun fail(reason: String) {
        if (released) return
        generation++
        playing = false
        solo.clear()
        pendingSeek = false
        releasePlayers()
        error = reason
        phase = ComparePhase.FAILED
        publish()
    }

    // --- gestures -----------------------------------------------------------------------------

    fun setFocus(index: Int) {
        if (released || index !in panes.indices || index == focus) return
        focus = index
        publish()
    }

    /** Whole-group play/pause. Play from the common end restarts at zero; mid-range it resumes
     *  in place. */
    fun setPlaying(playing: Boolean) {
        if (released || !admitted()) return
        resumeWhenSettled = false
        // Whole-group transport ends any solo playback.
        pauseSolo()
        if (playing) {
            if (phase != ComparePhase.READY) return
            if (panes.any { it.player == null }) return
            val common = commonDurationUs()
            if (common <= 0L) {
                error = "no common range"
                publish()
                return
            }
            // Here the full common length counts as the end; playPause uses END_SLACK_US instead.
            val atAnchorEnd = positionUs >= common
            if (atAnchorEnd) {
                positionUs = 0L
                atEnd = false
            }
            // An ended pane sits at its own end, so a play after one has ended re-seeks every
            // pane.
            val restart = atAnchorEnd || panes.any { it.ended }
            panes.forEach { it.ended = false }
            // The whole group re-anchors before it moves.
            seekAll(restart)
            lastTickMs = clock()
            this.playing = true
            // While a pane buffers, the players wait; resumeFromStall starts them once it clears.
            if (!stalled()) panes.forEach { it.player?.playWhenReady = true }
        } else {
            this.playing = false
            panes.forEach { it.player?.pause() }
        }
        publish()
    }

    /** Toggle playback. A play that the gesture hook accepts is left to the hook; a pause is
     *  applied locally first. */
    fun playPause() {
        val want = !playing
        if (!want) {
            setPlaying(false)
            gesture(Gesture.Pause(positionUs))
            return
        }
        // Within END_SLACK_US of the end, a play is reported from zero.
        val atAnchor = atCommonEnd(positionUs, commonDurationUs())
        val accepted = gesture(
            Gesture.Play(if (atAnchor) 0L else positionUs, speed),
        )
        // An accepted play is left entirely to the hook.
        if (accepted) return
        if (atAnchor) seekCommon(0L)
        setPlaying(true)
    }

    /** Nesting depth of [quietly]; gestures are not reported while it is above zero. */
    private var quiet = 0

    fun <T> quietly(block: () -> T): T {
        // Nesting is counted, so an inner quietly does not re-enable reporting early.
        quiet++
        return try { block() } finally { quiet-- }
    }

    /** @return whether the hook accepted it. A failing hook counts as not accepted. Suppressed
     *  under [quietly]. */
    private fun gesture(todo: Gesture): Boolean =
        quiet == 0 && !released && runCatching { onGesture?.invoke(todo) == true }.getOrDefault(false)

    /** Receives the user's group gestures; returns whether it handled them. */
    @Volatile
    var onGesture: ((Gesture) -> Boolean)? = null

    // --- soloing one pane ---------------------------------------------------------------------

    /** Play one pane alone; toggling the soloing pane again stops it. A finished pane restarts
     *  from its start. */
    fun togglePane(index: Int) {
        if (released || !admitted()) return
        val state = panes.getOrNull(index) ?: return
        val player = state.player ?: return
        if (!state.ready) return
        // Solo and whole-group playback never run together.
        if (playing) setPlaying(false)
        resumeWhenSettled = false
        focus = index
        if (index in solo) {
            solo.remove(index)
            player.pause()
            applyVolumes()
        } else {
            if (state.ended || player.playbackState == Player.STATE_ENDED) {
                state.ended = false
                requestSeek(state, 0L)
            }
            solo += index
            applyVolumes()
            player.playWhenReady = true
        }
        publish()
    }

    private fun pauseSolo() {
        if (solo.isEmpty()) return
        solo.forEach { panes.getOrNull(it)?.player?.pause() }
        solo.clear()
        applyVolumes()
    }

    // --- scrubbing ----------------------------------------------------------------------------

    /** A touch starts following the timeline: a playing group pauses and resumes on release. */
    fun beginScrub() {
        if (released || scrubbing) return
        resumeAfterScrub = playing
        if (playing) setPlaying(false)
        resumeWhenSettled = false
        scrubbing = true
        publish()
    }

    /**
     * The touch released: any fast seek is followed by one exact seek to the same target, and
     * the group resumes once every seek has settled.
     */
    fun endScrub() {
        if (released || !scrubbing) return
        // scrubbing is cleared before the seeks below, so issueSeek picks EXACT for them.
        scrubbing = false
        for (state in panes) {
            val player = state.player ?: continue
            if (!state.ready) continue
            val target = state.targetUs ?: paneLogicalUs(state, player)
            if (state.pendingTargetUs != null) continue
            when {
                // A fast seek still in flight gets the same target queued; it is reissued exactly
                // once it settles.
                state.seekInFlight && state.inFlightFast ->
                    state.pendingTargetUs = target
                // A settled fast seek is repeated now as an exact seek.
                !state.seekInFlight && state.lastSeekFast ->
                    requestSeek(state, target)
                // A settled exact seek landed on its target, so the player's position is used.
                !state.seekInFlight ->
                    state.targetUs = null
            }
        }
        // A scrub that left the group at the common end does not resume.
        resumeWhenSettled = resumeAfterScrub && !atEnd
        resumeAfterScrub = false
        maybeResume()
        publish()
        gesture(Gesture.Seek(positionUs, speed))
    }

    // --- navigation ---------------------------------------------------------------------------

    fun seekCommon(positionUs: Long) {
        if (released || panes.isEmpty()) return
        val common = commonDurationUs()
        // When the common range is 0, every seek lands at 0.
        this.positionUs = positionUs.coerceIn(0L, common)
        atEnd = common > 0L && this.positionUs >= common
        if (atEnd) {
            playing = false
            panes.forEach { it.player?.pause() }
        }
        // An explicit seek moves every pane, and never starts playback.
        seekAll(force = true)
        // Panes not yet ready remember that an explicit seek is owed; it is forced once they
        // report READY.
        pendingSeek = pendingSeek || panes.any { !it.ready }
        lastTickMs = clock()
        publish()
    }

    fun step(deltaMs: Long) {
        if (released || panes.isEmpty()) return
        if (playing) setPlaying(false)
        // deltaMs is converted to µs.
        seekCommon(positionUs + 1000L * deltaMs)
        gesture(Gesture.Pause(positionUs))
    }

    /** How far each pane has buffered ahead, against what the next [windowMs] needs. The pane
     *  with the worst ratio is reported. */
    fun loadFacts(windowMs: Long, speed: Float = this.speed): LoadFacts {
        // The 0.25 floor keeps a zero or tiny speed from dividing into an unbounded figure.
        val rate = speed.coerceAtLeast(0.25f)
        var worst: Pair<Long, Long>? = null
        for (state in panes) {
            // A pane without a player reports nothing buffered against the full window and ends
            // the scan.
            val player = state.player ?: return LoadFacts(0L, false, windowMs, windowMs)
            val at = positionUs + state.offsetUs
            if (state.ended || at >= state.totalUs) continue
            val item = player.currentMediaItemIndex.coerceIn(0, state.cumulativeUs.size - 1)
            // cumulativeUs[item] is the end of the current file, so this counts only what is left
            // in that file. A pane's need never reaches past a file boundary.
            val leftUs = minOf(state.totalUs, state.cumulativeUs[item]) - at.coerceAtLeast(0L)
            // Converts the µs left to wall-clock ms at this rate, capped at the window. For
            // example, 2_000_000 µs left at 0.5x is 4000 ms; with a 3000 ms window, 3000 ms is
            // needed.
            val need = minOf(windowMs, (leftUs / 1000 / rate).toLong()).coerceAtLeast(0L)
            val ahead = ((player.bufferedPosition - player.currentPosition).coerceAtLeast(0L) / rate).toLong()
            val held = worst
            // Compares the ratios ahead/need by cross-multiplying, so no division is needed, and
            // maxOf(1) keeps a zero need from zeroing the product. A pane is skipped unless its
            // ratio is lower than the one held. For example, held 500/1000 against 800/2000:
            // 1000*800 = 800_000 is less than 500*2000 = 1_000_000, so the new pane is worse and
            // replaces it.
            if (held != null && maxOf(1L, held.second) * ahead >= held.first * maxOf(1L, need)) continue
            worst = ahead to need
        }
        val local = panes.all { state ->
            state.pane.playable.items.all { it.uri.scheme == "file" || it.uri.scheme == "content" }
        }
        val (ahead, need) = worst ?: (0L to 0L)
        return LoadFacts(ahead, local, need, need)
    }

    /** Step ONE pane, leaving the rest where they are. */
    fun stepPane(index: Int, deltaMs: Long) {
        val at = localUs(index) ?: return
        // Steps are in ms; pane positions are in µs.
        seekPaneTo(index, at + deltaMs * 1000L)
    }

    fun stepFocused(deltaMs: Long) = stepPane(focusIndex(), deltaMs)

    fun seekFocused(localUs: Long) = seekPaneTo(focusIndex(), localUs)

    /** Seek ONE pane; the rest keep their own position. */
    fun seekPaneTo(index: Int, localUs: Long) {
        if (released) return
        val state = panes.getOrNull(index) ?: return
        if (state.player == null || !state.ready) return
        if (playing) setPlaying(false)
        // Seeking a solo pane stops its solo playback.
        if (solo.remove(index)) {
            state.player?.pause()
            applyVolumes()
        }
        state.ended = false
        requestSeek(state, localUs)
        publish()
    }

    fun focusedLocalUs(): Long? = localUs(focusIndex())

    /** A pane's position along its own timeline: the seek target if there is one. */
    fun localUs(index: Int): Long? {
        val state = panes.getOrNull(index) ?: return null
        val player = state.player ?: return null
        return state.targetUs ?: paneLogicalUs(state, player)
    }

    /** Where a pane is: its file, the position in that file, and the source stream's timestamp. */
    fun mapping(index: Int): CompareMapping? {
        val state = panes.getOrNull(index) ?: return null
        val player = state.player
        val logical = if (state.ready && player != null) {
            state.targetUs ?: paneLogicalUs(state, player)
        } else null
        val measured = (logical ?: (positionUs + state.offsetUs))
            .coerceIn(0L, (state.totalUs - 1L).coerceAtLeast(0L))
        val (item, local) = CompareModel.locate(state.cumulativeUs, 0L, measured) ?: return null
        val source = state.pane.playable.items.getOrNull(item)?.source
        return CompareMapping(
            state.pane.id,
            item,
            local,
            source?.sourcePtsAtOrBeforeUs(local),
            source?.streamId,
        )
    }

    fun focusedMapping(): CompareMapping? = mapping(focusIndex())

    // --- alignment ----------------------------------------------------------------------------

    /**
     * Treat every pane's current position as the same moment: each pane's offset becomes its lead
     * over the pane furthest behind, which anchors at offset 0.
     */
    fun alignHere(): Boolean {
        if (released || panes.isEmpty()) return false
        pauseSolo()
        // Any pane without a position makes the whole alignment fail before anything changes.
        val logicals = panes.indices.map { localUs(it) ?: return false }
        if (playing) setPlaying(false)
        val earliest = logicals.min()
        panes.forEachIndexed { index, state ->
            val offset = logicals[index] - earliest
            state.offsetUs = offset.coerceIn(0L, (state.totalUs - 1L).coerceAtLeast(0L))
        }
        // The common range changed, so the timeline re-anchors to the marked moment.
        positionUs = earliest.coerceIn(0L, commonDurationUs())
        atEnd = false
        // Seek only the panes whose position actually changes.
        panes.forEach { state ->
            val player = state.player ?: return@forEach
            if (!state.ready) return@forEach
            val target = (positionUs + state.offsetUs)
            // Panes already at their target are not re-seeked.
            if ((state.targetUs ?: paneLogicalUs(state, player)) != target) requestSeek(state, target)
        }
        pendingSeek = pendingSeek || panes.any { !it.ready }
        lastTickMs = clock()
        publish()
        return true
    }

    /** Set one pane's offset directly; the group re-anchors inside the new common range. */
    fun setOffset(index: Int, offsetUs: Long) {
        if (released) return
        val state = panes.getOrNull(index) ?: return
        if (playing) setPlaying(false)
        val headroom = (state.totalUs).also { if (it <= 0L) return }
        // The offset stays below the pane's length, so the pane always has some content in range.
        state.offsetUs = offsetUs.coerceIn(0L, headroom - 1L)
        val common = commonDurationUs()
        if (positionUs > common) positionUs = common
        seekAll(force = true)
        pendingSeek = pendingSeek || panes.any { !it.ready }
        publish()
    }

    fun setSpeed(speed: Float) {
        // An unsupported speed throws even after release.
        require(speed in WATCH_SPEEDS) { "a comparison plays at a player speed" }
        if (released) return
        val changed = this.speed != speed
        this.speed = speed
        for (state in panes) {
            runCatching {
                state.player?.playbackParameters = SlowSpeedAudio.parameters(speed)
            }
        }
        applyVolumes()
        publish()
        if (changed) gesture(Gesture.Speed(speed, positionUs))
    }

    fun setMuted(muted: Boolean) {
        if (released || this.muted == muted) return
        this.muted = muted
        applyVolumes()
        publish()
    }

    fun setLevel(level: Float) {
        // Compared after normalising, so an equal level changes nothing.
        val next = PlayerSound.level(level)
        if (released || this.level == next) return
        this.level = next
        applyVolumes()
    }

    fun release() {
        if (released) return
        released = true
        // The tick, every fence watcher and every listener end with this generation.
        generation++
        ticker.cancel()
        playing = false
        solo.clear()
        pendingSeek = false
        resumeWhenSettled = false
        phase = ComparePhase.RELEASED
        releasePlayers()
        publish()
    }

    private fun releasePlayers() {
        val players = mutableListOf<Player>()
        panes.forEach { state ->
            state.fenceJob?.cancel()
            state.fenceJob = null
            state.seekWatchdog?.cancel()
            state.seekWatchdog = null
            state.seekInFlight = false
            state.pendingTargetUs = null
            state.targetUs = null
            state.player?.let(players::add)
            state.player = null
            state.ready = false
            state.buffering = false
        }
        // The generation's playables are closed together with its players.
        val playables = ownedPlayables
        ownedPlayables = emptyList()
        val close = {
            players.forEach { runCatching { it.release() } }
            playables.forEach { runCatching { it.close() } }
        }
        // While this thread holds the account commit fence, the release is posted to the main
        // looper instead of running inline.
        if (Thread.holdsLock(AccountCommitFence.monitor)) {
            Handler(context.mainLooper).post { close() }
        } else {
            close()
        }
    }

    // --- internals ----------------------------------------------------------------------------

    private fun applyVolumes() {
        panes.forEachIndexed { index, state ->
            runCatching { state.player?.volume = volumeFor(index) }
        }
    }

    private fun volumeFor(index: Int): Float {
        // Only one pane is audible: the first pane, or while soloing the focused pane if it
        // solos, else the latest soloing pane.
        val audible = !muted && index == when {
            solo.isEmpty() -> 0
            focusIndex() in solo -> focusIndex()
            else -> solo.last()
        }
        return SlowSpeedAudio.volume(speed, if (audible) level else 0f)
    }

    private fun stalled(): Boolean = panes.any { it.buffering }

    private fun focusIndex(): Int = if (panes.isNotEmpty()) focus.coerceIn(0, panes.size - 1) else 0

    private fun commonDurationUs(): Long {
        if (panes.isEmpty() || panes.any { it.player == null }) return 0L
        return CompareModel.commonDuration(
            panes.map { it.totalUs },
            panes.map { it.offsetUs },
        )
    }

    /** The pane's position along its own timeline: the current item's start plus the player's
     *  position (ms → µs). */
    private fun paneLogicalUs(state: PaneState, player: Player): Long {
        val itemIndex = player.currentMediaItemIndex.coerceIn(0, state.cumulativeUs.size - 1)
        // cumulativeUs holds each file's end, so a file starts where the previous one ends.
        val start = if (itemIndex == 0) 0L else state.cumulativeUs[itemIndex - 1]
        // Joins the file start to the player's position, converting ms to µs. For example, with
        // cumulativeUs [4_000_000, 9_000_000, 15_000_000] and item 2 at 1500 ms, the result is
        // 9_000_000 + 1_500_000 = 10_500_000.
        return start + player.currentPosition.coerceAtLeast(0L) * 1000L
    }

    /** Record where this pane must be; only one seek is in flight per pane, later targets wait. */
    private fun requestSeek(state: PaneState, logicalUs: Long) {
        state.player ?: return
        // Targets are clamped to the last microsecond of the pane, so locate always finds a file.
        state.targetUs = logicalUs.coerceIn(0L, (state.totalUs - 1L).coerceAtLeast(0L))
        // Only one seek per pane is in flight; a newer target overwrites any waiting one.
        if (state.seekInFlight) {
            state.pendingTargetUs = state.targetUs
            return
        }
        issueSeek(state, state.targetUs ?: return)
    }

    private fun issueSeek(state: PaneState, logicalUs: Long) {
        val player = state.player ?: return
        val (item, local) = CompareModel.locate(state.cumulativeUs, 0L, logicalUs) ?: return
        // While scrubbing, a pane whose last seek was slow seeks to the closest sync frame.
        val fast = scrubbing && state.lastSeekMs > FAST_SEEK_AFTER_MS
        runCatching {
            (player as? ExoPlayer)?.setSeekParameters(
                if (fast) SeekParameters.CLOSEST_SYNC else SeekParameters.EXACT,
            )
        }
        state.seekInFlight = true
        state.inFlightFast = fast
        state.seekIssuedAtMs = clock()
        val paneGeneration = state.generation
        // locate yields µs within the file; the player seeks in ms.
        player.seekTo(item, local / 1000L)
        // A seek that did not leave the player buffering is settled at once; otherwise a
        // watchdog settles it if the player never reports READY.
        if (state.seekInFlight && state.player === player) {
            if (player.playbackState != Player.STATE_BUFFERING) {
                settleSeek(state)
            } else {
                state.seekWatchdog?.cancel()
                state.seekWatchdog = scope.launch {
                    delay(SEEK_WATCHDOG_MS)
                    // The watchdog captured both generations, so it never settles a seek for a
                    // pane of a replaced or released generation.
                    if (!released && state.generation == generation && paneGeneration == generation) {
                        settleSeek(state)
                    }
                }
            }
        }
    }

    /** The seek landed: issue the newest pending target, or resume if everything settled. */
    private fun settleSeek(state: PaneState) {
        if (!state.seekInFlight) return
        state.seekInFlight = false
        state.seekWatchdog?.cancel()
        state.seekWatchdog = null
        state.lastSeekMs = (clock() - state.seekIssuedAtMs).coerceAtLeast(0L)
        state.lastSeekFast = state.inFlightFast
        val next = state.pendingTargetUs
        if (next != null) {
            state.pendingTargetUs = null
            issueSeek(state, next)
        } else {
            // After a fast seek, or while scrubbing, the pane sits near the target rather than on
            // it, so the target is kept. localUs and endScrub keep using it instead of the
            // player's position.
            if (!scrubbing && !state.lastSeekFast) state.targetUs = null
            maybeResume()
        }
    }

    private fun maybeResume() {
        if (!resumeWhenSettled || scrubbing) return
        if (panes.any { it.seekInFlight || it.pendingTargetUs != null }) return
        resumeWhenSettled = false
        setPlaying(true)
    }

    private fun resumeFromStall() {
        if (!playing || stalled()) return
        lastTickMs = clock()
        panes.forEach { it.player?.playWhenReady = true }
    }

    /** Move every ready pane to the shared position; without [force] only panes that drifted. */
    private fun seekAll(force: Boolean) {
        for (state in panes) {
            val player = state.player ?: continue
            // Reads as: not ready, or, unless forced, ended or buffering.
            if (!state.ready || !force && (state.ended || state.buffering)) continue
            if (force) state.ended = false
            val target = positionUs + state.offsetUs
            val logical = paneLogicalUs(state, player)
            if (!force && !CompareModel.driftExceeds(logical, target)) continue
            requestSeek(state, target)
            state.lastCorrectionAtMs = clock()
        }
    }

    internal class PaneState(
        val pane: ComparePane,
        val cumulativeUs: List<Long>,
        val generation: Long,
    ) {
        var player: Player? = null
        var offsetUs: Long = 0L
        var ready = false
        var buffering = false
        var seekInFlight = false
        var inFlightFast = false          // the seek in flight was issued as a fast seek
        var seekIssuedAtMs = 0L
        var lastSeekMs = 0L               // how long the last settled seek took
        var lastSeekFast = false
        var pendingTargetUs: Long? = null // the target waiting for the in-flight seek
        var targetUs: Long? = null        // where the pane was last asked to be
        var seekWatchdog: Job? = null
        var videoAspect: Float? = null
        var ended = false
        var lastCorrectionAtMs: Long? = null
        var fenceJob: Job? = null

        val totalUs: Long get() = cumulativeUs.last()
    }

    private inner class PaneListener(
        private val index: Int,
        private val pane: PaneState,
    ) : Player.Listener {

        /**
         * A listener acts only for the pane still at its index in the live generation.
         */
        private fun live(): Boolean =
            !released && pane.generation == generation && panes.getOrNull(index) == pane &&
                pane.player != null

        override fun onPlaybackStateChanged(playbackState: Int) {
            if (!live()) return
            if (!admitted()) {
                fail(ADMISSION_WITHDRAWN)
                return
            }
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    // Buffering during the pane's own seek, or before its first READY, is not a
                    // stall.
                    if (pane.ready && !pane.seekInFlight && !pane.buffering) {
                        pane.buffering = true
                        // One stalled pane holds the whole group.
                        if (playing) panes.forEach { it.player?.playWhenReady = false }
                    }
                    publish()
                }
                Player.STATE_READY -> {
                    // Read before this pane's flag clears, to know whether the group was held.
                    val wasStalled = stalled()
                    pane.buffering = false
                    settleSeek(pane)
                    if (!pane.ready) {
                        pane.ready = true
                        // Read before pendingSeek is cleared, so the last pane to ready still gets
                        // a forced seek.
                        val explicit = pendingSeek
                        // The group reaches READY only once every pane has.
                        if (panes.all { it.ready }) {
                            phase = ComparePhase.READY
                            pendingSeek = false
                        }
                        seekAll(explicit)
                    }
                    if (wasStalled) resumeFromStall()
                    publish()
                }
                Player.STATE_ENDED -> {
                    settleSeek(pane)
                    if (solo.remove(index)) {
                        pane.ended = true
                        pane.player?.pause()
                        applyVolumes()
                    }
                    if (playing) {
                        pane.ended = true
                        // Whole-group playback stops only once every pane has ended.
                        if (panes.all { it.ended }) {
                            playing = false
                            panes.forEach { it.player?.pause() }
                        }
                    }
                    publish()
                }
                else -> Unit
            }
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            if (!live()) return
            // Aspect includes the pixel ratio. For example, 1920x1080 at ratio 1 is about 1.78; a
            // zero dimension gives null.
            val aspect = videoSize.takeIf { it.width > 0 && it.height > 0 }
                ?.let { it.width * it.pixelWidthHeightRatio / it.height }
            if (aspect != pane.videoAspect) {
                pane.videoAspect = aspect
                publish()
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            if (!live()) return
            fail("a pane stopped: " + error.errorCode)
        }
    }

    private fun tick(nowMs: Long) {
        // A clock reading earlier than the last tick advances nothing.
        val elapsed = (nowMs - lastTickMs).coerceAtLeast(0L)
        lastTickMs = nowMs
        val common = commonDurationUs()
        if (common <= 0L) {
            playing = false
            panes.forEach { it.player?.pause() }
            error = "no common range"
            publish()
            return
        }
        // Turns elapsed wall ms into timeline µs at the current speed. For example, 100 ms at 0.5x
        // advances 50_000 µs.
        val advanced = positionUs + (elapsed * 1000f * speed).toLong()
        // The group stops exactly at the common end, and every pane is re-seeked to its end point.
        if (advanced >= common) {
            // The group ends at the end of the common range.
            positionUs = common
            atEnd = true
            playing = false
            panes.forEach { it.player?.pause() }
            seekAll(force = true)
            publish()
            return
        }
        positionUs = advanced
        // Correct drifting panes, at most once per DRIFT_SPACING_MS each.
        for (state in panes) {
            val player = state.player ?: continue
            if (!state.ready || state.buffering || state.ended || state.seekInFlight) continue
            val targetLogical = positionUs + state.offsetUs
            val logical = paneLogicalUs(state, player)
            val lastCorrection = state.lastCorrectionAtMs
            // A pane corrected within the last DRIFT_SPACING_MS is left alone, including
            // corrections made by seekAll.
            val inSpacing = lastCorrection != null && nowMs - lastCorrection < DRIFT_SPACING_MS
            if (inSpacing) continue
            val drift = CompareModel.driftExceeds(logical, targetLogical)
            if (drift) {
                requestSeek(state, targetLogical)
                state.lastCorrectionAtMs = nowMs
            }
        }
        publish()
    }

    private fun publish() {
        // This flag wakes or parks the ticker.
        running.value = !released && ((playing && !stalled()) || solo.isNotEmpty())
        val count = panes.size
        state.value = CompareView(
            phase,
            if (count == 0) 0 else focus.coerceIn(0, count - 1),
            positionUs,
            playing,
            speed,
            panes.map { it.offsetUs },
            error,
            commonDurationUs(),
            panes.any { it.buffering },
            atEnd,
            panes.map { pane -> pane.targetUs ?: pane.player?.let { paneLogicalUs(pane, it) } ?: 0L },
            panes.map { it.videoAspect ?: 0f },
            scrubbing,
            panes.indices.map { it in solo },
        )
    }

    sealed interface Gesture {
        data class Pause(val positionUs: Long) : Gesture
        data class Play(val positionUs: Long, val speed: Float) : Gesture
        data class Seek(val positionUs: Long, val speed: Float) : Gesture
        data class Speed(val speed: Float, val positionUs: Long) : Gesture
    }

    data class LoadFacts(
        val aheadMs: Long,
        val local: Boolean,
        val remainingMs: Long,
        val neededMs: Long = remainingMs,
    )
}
