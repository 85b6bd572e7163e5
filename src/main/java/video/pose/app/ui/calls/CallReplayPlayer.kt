/*
 * Plays a call replay through one primary player and falls back from the camera file to the watch
 * file to a list of parts each time the primary reports an error; once no source is left, the
 * replay is marked failed. When the watch file has picture at the current position and the primary
 * is not already playing it, a follower player plays the watch file alongside. Seeks and small
 * speed changes keep the follower in step, and it takes the audio once it is ready and close.
 * Listeners on both players call sync and then changed. Errors also request fresh media at most
 * twice, a budget that sync restores after steady playback.
 */
package video.pose.app.ui.calls

import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import video.pose.app.calls.CallReplay
import video.pose.app.calls.ReplayFile

class CallReplayPlayer(
    val primary: Player,
    private val createFollower: () -> Player,
    private val changed: () -> Unit,
    private val requestFreshMedia: () -> Unit = {},
    private val nowMs: () -> Long = { SystemClock.elapsedRealtime() },
) {
    var plan: CallReplay? = null
        private set
    var follower: Player? = null
        private set
    var watching = false
        private set
    private var followerFailed = false
    var failed = false
        private set
    private var source = 0 // 0 = camera, 1 = watch, 2 = parts
    private var lastSeekAt: Long? = null
    private var healthySince: Long? = null
    private var healthyMediaStart = 0L
    private var healthyWatchStart: Long? = null
    private var recoveryPlay = false
    private var recoveryRequests = 0
    private var foreground = true
    // For parts, the position is the sum of the earlier parts' durations plus the offset in the
    // current item. With parts of 10000 and 20000 ms, item index 1 at 3000 gives 13000.
    val positionMs get() = if (source >= 2) plan?.parts.orEmpty().take(primary.currentMediaItemIndex.coerceAtLeast(0)).sumOf { it.durationMs } + primary.currentPosition else primary.currentPosition
    // Positions are relative to the start of the clipped file, so adding this offset maps them
    // back to the plan's timeline. Parts already start at zero.
    val clockOffsetMs get() = (if (source == 0) plan?.camera?.startMs else if (source == 1) plan?.watch?.startMs else 0L) ?: 0L
    val degraded get() = followerFailed || (source > 0 && plan?.camera != null)

    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            sync()
            changed()
        }

        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            healthySince = null
            sync(force = true)
        }

        override fun onPlayerError(error: PlaybackException) {
            val position = positionMs
            // The position is read before source changes, because positionMs depends on source.
            // The also block runs before load, so load already sees the next source.
            recoveryPlay = primary.playWhenReady
            if (source == 1) followerFailed = true
            load(position, recoveryPlay.also { source++ })
            recoverUrl()
        }
    }

    private val followerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            sync()
            changed()
        }

        override fun onPlayerError(error: PlaybackException) {
            followerFailed = true
            recoveryPlay = primary.playWhenReady
            dropFollower()
            changed()
            recoverUrl()
        }
    }

    init { primary.addListener(listener) }

    fun open(plan: CallReplay, positionMs: Long = 0, play: Boolean = true) {
        this.plan = plan
        source = 0
        followerFailed = false
        failed = false
        dropFollower()
        load(positionMs, play && foreground)
    }

    fun adopt(plan: CallReplay) {
        // A plan is only adopted when sameComposite accepts it. A changed watch hash or picture
        // spans drops the follower, so the next sync builds a new follower from the new plan.
        if (this.plan?.sameComposite(plan) != true) return
        if (this.plan?.watch?.sha256 != plan.watch?.sha256 || this.plan?.watch?.pictureSpans != plan.watch?.pictureSpans) dropFollower()
        this.plan = plan
        followerFailed = false
        sync()
        changed()
    }

    fun recover(plan: CallReplay) {
        if (this.plan?.sameComposite(plan) != true) return
        // While the camera file still plays, only the plan is swapped. Otherwise the replay
        // reopens at the current position. After a failure, the play state saved at error time is
        // used, because the primary was stopped.
        if (source == 0 && !failed) {
            dropFollower(); adopt(plan)
        } else open(plan, positionMs, play = if (failed) recoveryPlay else primary.playWhenReady)
    }

    private fun recoverUrl() {
        healthySince = null
        // At most two fresh-media requests are made until sync resets the counter, and none while
        // backgrounded.
        if (foreground && recoveryRequests < 2) {
            recoveryRequests++
            requestFreshMedia()
        }
    }

    private fun load(positionMs: Long, play: Boolean) {
        val plan = plan ?: return
        dropFollower()
        // An absent file skips ahead one source. For example, a plan with neither camera nor watch
        // goes straight to parts.
        if (source == 0 && plan.camera == null) source++
        if (source == 1 && plan.watch == null) source++
        val file = when (source) {
            0 -> plan.camera
            1 -> plan.watch?.let { ReplayFile(it.url, it.startMs, it.endMs - it.startMs) }
            else -> null
        }
        if (file != null) primary.setMediaItem(file.item(), positionMs.coerceIn(0, file.durationMs))
        else if (source == 2 && plan.parts.isNotEmpty()) {
            val parts = plan.parts
            var remaining = positionMs.coerceAtLeast(0)
            // The search finds the part that holds the position and leaves the offset within that
            // part. Parts of 10000, 20000 and 30000 ms at 25000 give index 1, offset 15000. A
            // zero-length part stops the search there, and a position past the end lands on the
            // last part.
            val index = parts.indices.firstNotNullOfOrNull { index ->
                if (index == parts.lastIndex || remaining < parts[index].durationMs || parts[index].durationMs <= 0) index
                else { remaining -= parts[index].durationMs; null }
            } ?: parts.lastIndex
            primary.setMediaItems(parts.map { MediaItem.fromUri(it.url) }, index, remaining)
        } else {
            failed = true
            primary.stop()
            sync()
            changed()
            return
        }
        primary.prepare()
        primary.playWhenReady = play
        sync(force = true)
        changed()
    }

    fun seek(positionMs: Long) {
        healthySince = null
        // A parts position can cross items, so the item and offset are worked out again by
        // reloading.
        if (source == 2) load(positionMs, primary.playWhenReady)
        else {
            primary.seekTo(positionMs.coerceIn(0, plan?.durationMs ?: 0))
            sync(force = true)
        }
    }

    fun sync(force: Boolean = false) {
        val watch = plan?.watch
        // The follower is only wanted in the foreground, before failure, where the watch file has
        // picture. After a follower error, it is wanted only when the primary itself is playing
        // the watch file.
        val wanted = foreground && !failed && watch?.picture(positionMs) == true && (source == 1 || !followerFailed)
        val now = nowMs()
        // Reset the recovery budget once playback has been steady for 5 s.
        if (primary.isPlaying && !failed && !degraded) {
            if (follower != null && follower?.isPlaying != true) {
                healthySince = null
            } else {
                val since = healthySince
                // A baseline taken with a follower is not valid without one, and the reverse, so
                // the baseline restarts whenever that changes. Wall time, media position and
                // follower position must each advance 5000 ms.
                if (since != null && (follower == null) == (healthyWatchStart == null)) {
                    if (now - since >= 5_000 && positionMs - healthyMediaStart >= 5_000 && (healthyWatchStart == null || follower!!.currentPosition - healthyWatchStart!! >= 5_000)) {
                        recoveryRequests = 0
                    }
                } else {
                    healthySince = now
                    healthyMediaStart = positionMs
                    healthyWatchStart = follower?.currentPosition
                }
            }
        } else {
            healthySince = null
        }
        // On source 1 the primary already plays the watch file, so watching simply reports whether
        // it is wanted.
        if (!wanted || watch == null || source == 1) {
            dropFollower()
            watching = wanted && source == 1
            return
        }
        val file = ReplayFile(watch.url, watch.startMs, watch.endMs - watch.startMs)
        // The follower is created lazily and muted, starting at the primary's position. It audibly
        // takes over only once it is in step.
        val follower = follower ?: createFollower().also {
            this.follower = it
            it.volume = 0f
            it.addListener(followerListener)
            it.setMediaItem(file.item(), positionMs.coerceIn(0, file.durationMs))
            it.prepare()
            lastSeekAt = now
        }
        val followerDrift = positionMs - follower.currentPosition
        // A forced sync seeks on any drift. Otherwise a seek needs more than 750 ms of drift, no
        // buffering, and 2000 ms since the last seek, which stops repeated seeks.
        if (force && followerDrift != 0L) {
            lastSeekAt = now
            healthySince = null
            follower.seekTo(positionMs.coerceIn(0, file.durationMs))
        } else if (kotlin.math.abs(followerDrift) > 750 && follower.playbackState != Player.STATE_BUFFERING &&
            now - (lastSeekAt ?: 0) >= 2_000) {
            lastSeekAt = now
            healthySince = null
            follower.seekTo(positionMs.coerceIn(0, file.durationMs))
        }
        val master = primary.playbackParameters
        // A positive drift means the follower is behind, so it runs at 1.1 times the primary's
        // speed, or 0.9 times if it is ahead. Drift outside 60 to 750 ms, or a forced sync, keeps
        // the primary's speed.
        val speed = if (!force && primary.isPlaying && kotlin.math.abs(followerDrift) in 60..750) {
            master.speed * if (followerDrift > 0) 1.1f else 0.9f
        } else master.speed
        val desired = PlaybackParameters(speed, master.pitch)
        if (follower.playbackParameters != desired) follower.playbackParameters = desired
        follower.playWhenReady = primary.isPlaying && foreground
        watching = follower.playbackState == Player.STATE_READY && kotlin.math.abs(positionMs - follower.currentPosition) <= 250
        // The follower is muted before the primary's volume changes and unmuted only after the
        // primary is silenced, so one player is silenced before the other is raised.
        if (!watching) follower.volume = 0f
        primary.volume = if (watching) 0f else 1f
        if (watching) follower.volume = 1f
    }

    fun background() {
        foreground = false
        primary.pause()
        dropFollower()
        changed()
    }

    fun foreground() {
        foreground = true
        sync(force = true)
        changed()
    }

    private fun dropFollower() {
        watching = false
        val old = follower
        follower = null
        old?.volume = 0f
        primary.volume = 1f
        old?.let {
            // The listener is removed before release, so the released follower cannot trigger sync
            // or errors.
            it.removeListener(followerListener)
            it.release()
        }
    }

    fun release() {
        primary.removeListener(listener)
        dropFollower()
        primary.release()
    }

    // The clip runs from startMs to startMs plus durationMs, so every position given to
    // setMediaItem or seekTo is relative to startMs.
    private fun ReplayFile.item(): MediaItem = MediaItem.Builder().setUri(url).setClippingConfiguration(
        MediaItem.ClippingConfiguration.Builder().setStartPositionMs(startMs).setEndPositionMs(startMs + durationMs).build()
    ).build()
}
