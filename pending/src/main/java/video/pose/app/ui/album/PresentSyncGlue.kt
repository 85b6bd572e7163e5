package video.pose.app.ui.album

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.media3.common.Player
import kotlinx.coroutines.delay
import video.pose.app.album.Clip
import video.pose.app.album.ConcatenatedTimeline
import video.pose.app.album.Copy
import video.pose.app.album.FollowFacts
import video.pose.app.album.LoadMeasure
import video.pose.app.album.LocalLoad
import video.pose.app.album.ReadyGauge
import video.pose.app.album.ReadyReport
import video.pose.app.album.ReadyState
import video.pose.app.album.SyncCommand
import video.pose.app.album.SyncFollower
import video.pose.app.album.WATCH_SPEEDS
import video.pose.app.album.WatchPhase
import video.pose.app.album.WatchRole
import video.pose.app.album.WatchRoom
import video.pose.app.album.WatchRoomView
import video.pose.app.album.WatchSync
import kotlin.math.abs
import kotlin.math.min

/** An ENDED follower only re-seeks when the room target lies at least this far before the end. */
private const val ENDED_SLACK_US = 300_000L

/** Remaining time (ms) at or under which a non-buffering player counts as at the end. */
private const val END_SLACK_MS = 250L

/** This member's own load report, pure over observable player facts. Once the window has
 *  played out, the remaining time is reported as buffered ahead. [sustained] filters the
 *  render-stuck signal (ready and wanting to play, but playback suppressed); it defaults to
 *  passing the signal through. [streamedNow] counts an offline copy as streamable. */
fun syncLoadOf(
    owned: Player?,
    clip: Clip?,
    camera: String?,
    hasSources: Boolean,
    speed: Float,
    sustained: (Boolean) -> Boolean = { it },
    streamedNow: Boolean = false,
): Triple<LocalLoad, Boolean, ReadyReport> {
    val copy = clip?.angles?.firstOrNull { it.cameraId == camera }?.copy
    // An offline copy counts as streaming only when streamedNow is set.
    val streaming = owned != null && hasSources && (copy !is Copy.Offline || streamedNow)
    val ahead = if (owned != null) {
        (owned.bufferedPosition - owned.currentPosition).coerceAtLeast(0)
    } else 0L
    // An unknown duration counts as 0, so remaining goes negative and misses the end slack.
    // Without a player, a large value stands in.
    val remaining = owned?.let { p ->
        (p.duration.takeIf { it > 0 } ?: 0L) - p.currentPosition
    } ?: (Long.MAX_VALUE / 4)
    // At the end: either ENDED, or nearly no time left while not buffering.
    val atEnd = (owned != null && owned.playbackState == Player.STATE_ENDED) ||
        (owned != null && remaining in 0..END_SLACK_MS &&
            owned.playbackState != Player.STATE_BUFFERING)
    val (measured, download) = LoadMeasure.of(
        copy = copy, streamable = streaming,
        playerReady = owned?.playbackState == Player.STATE_READY || atEnd,
        aheadMs = if (atEnd) remaining.coerceAtLeast(0) else ahead,
        remainingMs = remaining.coerceAtLeast(0),
        speed = speed,
        buffering = owned?.playbackState == Player.STATE_BUFFERING,
    )
    // Ready and wanting to play, yet suppressed; sustained decides whether this marks the load
    // stuck.
    val stuck = owned != null && owned.playWhenReady &&
        owned.playbackState == Player.STATE_READY &&
        owned.playbackSuppressionReason != Player.PLAYBACK_SUPPRESSION_REASON_NONE
    val load = if (sustained(stuck)) measured.copy(stuck = true) else measured
    return Triple(load, download, ReadyGauge.report(load, download))
}

/** Offset of this member's current angle against the shared scene position, µs.
 *  Zero for the presenter and when there is no scene, focused item or anchor. */
fun syncShiftUs(timeline: ConcatenatedTimeline?, view: WatchRoomView, camera: String?): Long {
    val scene = view.scene ?: return 0
    if (view.role == WatchRole.PRESENTER) return 0
    val item = scene.items.getOrNull(scene.focus) ?: return 0
    // With an anchor at 5_000_000 and a scene position of 3_000_000, the shift is 2_000_000.
    // Senders subtract it to get back to the shared position.
    return (followerAnchorUs(timeline, camera, item) ?: return 0) - scene.positionUs
}

/** Player speed snapped to the watch room's shared ladder; ties go to the slower speed. */
fun nearestWatchSpeed(speed: Float): Float = WATCH_SPEEDS.minWith(
    compareBy(
        { abs(it - speed) },
        { it },
    ),
)

/** Speed value shown and sent for the current room membership: snap only while in a watch room.
 *  Solo keeps the exact speed selected from the player menu. */
fun speedInRoom(inRoom: Boolean, speed: Float): Float = if (inRoom) nearestWatchSpeed(speed) else speed

/** Presenter command path for the watch-sync seam: in a live room the local transport tap
 *  becomes a shared SyncOp. Returns null to mean "not in a live room" so the caller can
 *  use the ordinary local-player path. Without a player or timeline nothing is sent, but
 *  the tap still counts as handled. */
fun sendTransportCommand(
    room: WatchRoom,
    owned: Player?,
    timeline: ConcatenatedTimeline?,
    shift: Long,
    speed: Float,
): Boolean? {
    val view = room.view.value
    val s = view.sync.sync
    if (view.phase != WatchPhase.LIVE || s == null) return null
    if (owned != null && timeline != null) {
        // The player's logical position minus this member's shift gives the shared position.
        val logical = timeline.logicalOf(owned.currentMediaItemIndex, owned.currentPosition * 1000)
        // When the position has no logical time, the room position plus shift stands in, so
        // canonicalNow equals s.positionUs.
        val canonicalNow = (logical ?: (s.positionUs + shift)) - shift
        // The tap toggles the room's desired state.
        room.syncOp(
            if (s.desiredPlaying) WatchRoom.SyncOp.Pause(canonicalNow)
            else WatchRoom.SyncOp.Play(canonicalNow, nearestWatchSpeed(speed)),
        )
    }
    // True even when no op was sent, so the caller never falls back to the local player in a live
    // room.
    return true
}

/** One user-initiated transport command on the presenter path: a speed change sends a
 *  Speed op, anything else a Seek op, both at the shared position and snapped speed. */
fun sendUserCommand(
    room: WatchRoom,
    owned: Player,
    timeline: ConcatenatedTimeline,
    shift: Long,
    speed: Float,
    speedChanged: Boolean,
) {
    val logical = timeline.logicalOf(owned.currentMediaItemIndex, owned.currentPosition * 1000) ?: return
    val at = logical - shift
    room.syncOp(
        if (speedChanged) WatchRoom.SyncOp.Speed(nearestWatchSpeed(speed), at)
        else WatchRoom.SyncOp.Seek(at, nearestWatchSpeed(speed)),
    )
}

/** One follower step read from the live player; null when the player's position has no
 *  logical time or nothing needs doing. */
fun syncStepFor(room: WatchRoom, owned: Player, timeline: ConcatenatedTimeline,
                mapUs: Long, s: WatchSync, reducer: SyncFollower,
                report: ReadyReport, nowLocalMs: Long): SyncCommand? {
    val localUs = timeline.logicalOf(owned.currentMediaItemIndex,
        owned.currentPosition * 1000) ?: return null
    return syncStepCore(localUs, owned.playbackState, owned.playWhenReady,
        (owned.bufferedPosition - owned.currentPosition), mapUs, s, reducer,
        report, room.serverNow(), nowLocalMs, timeline.totalUs)
}

/** Pure core of one follower step over plain facts, so it can be driven with virtual clocks. */
fun syncStepCore(localUs: Long, state: Int, playWhenReady: Boolean, bufferedAheadMs: Long,
                 mapUs: Long, s: WatchSync, reducer: SyncFollower, report: ReadyReport,
                 nowServerMs: Long, nowLocalMs: Long, totalUs: Long): SyncCommand? {
    val desiredPlaying = s.playingAt(nowServerMs)
    if (state == Player.STATE_ENDED && desiredPlaying) {
        // The player ended while the room still plays: seek back to the room position,
        // unless that position is itself at the end.
        val projected = s.positionAt(nowServerMs, totalUs) + mapUs
        // With totalUs 60_000_000, a projection of 59_800_000 is not below 59_700_000, so no seek
        // is sent and the player stays ended.
        return if (projected < totalUs - ENDED_SLACK_US)
            SyncCommand(seekToUs = projected, play = true)
        else null
    }
    // Idle reducer steps become null so callers issue nothing.
    return reducer.step(
        s,
        mapUs,
        nowServerMs,
        nowLocalMs,
        FollowFacts(
            localUs = localUs,
            playing = playWhenReady && state != Player.STATE_ENDED,
            buffering = state == Player.STATE_BUFFERING,
            readyForRoom =
                report.state == ReadyState.READY || (desiredPlaying && state == Player.STATE_READY),
            bufferedRunwayReady = bufferedAheadMs > 1_000L,
        ),
        compositionTotalUs = totalUs,
        playbackSpeed = s.speed,
    ).takeIf { !it.idle }
}

/** Log line describing one follower step; `do=none` means no command was issued. */
fun syncDecisionLine(s: WatchSync, report: ReadyReport, cmd: SyncCommand?, state: Int): String {
    // Order matters: a command carrying both play and a seek logs as "play", and one with arm and
    // pause logs as "arm".
    val kind = when {
        cmd == null -> "none"
        cmd.play -> "play"
        cmd.armAtServerMs != null -> "arm"
        cmd.pause -> "hold"
        cmd.seekToUs != null -> "seek"
        else -> "rate"
    }
    return "event=sync step epoch=${s.epoch} phase=${s.phase.name.lowercase()} " +
        "want=${s.desiredPlaying} own=${report.state.name.lowercase()} player=${state} do=$kind"
}

/** Present and playback sync effects: applies the held sync to the presenter's player,
 *  fires armed starts, reports this member's load, and sends user seeks and speed changes. */
@Composable
internal fun PresentSyncEffects(
    st: SyncPageState,
    room: WatchRoom?,
    view: WatchRoomView,
    following: Boolean,
    player: Player?,
    clip: Clip?,
    camera: String?,
    sources: List<*>,
    timelineOf: () -> ConcatenatedTimeline?,
    speed: Float,
    pageStarted: Boolean,
    positionMs: Long,
    apply: (p: Player, timeline: ConcatenatedTimeline, trueOpenSeek: Long?, s: WatchSync) -> Unit,
) {
    val sync = view.sync.sync
    // While presenting, apply the held sync to the player once sources are there and the page has started.
    LaunchedEffect(sync, view.presenting, player, st.tick) {
        // Each guard exits without applying; a later change of sync, presenting, player or tick
        // retries.
        if (!view.presenting) return@LaunchedEffect
        val s = sync ?: return@LaunchedEffect
        val p = player ?: return@LaunchedEffect
        if (sources.isEmpty()) return@LaunchedEffect
        if (!pageStarted) return@LaunchedEffect
        val timeline = timelineOf() ?: return@LaunchedEffect
        // Always opens the seek at 0.
        apply(p, timeline, 0L, s)
    }

    // Waits until the armed server instant, then clears it and bumps the tick.
    val armAtMs = st.armAtMs
    LaunchedEffect(armAtMs, player) {
        // Reads the state's current value rather than the captured key, so a cleared arm does
        // nothing.
        val at = st.armAtMs ?: return@LaunchedEffect
        val r = room ?: return@LaunchedEffect
        val wait = at - r.serverNow()
        // An instant already past fires at once, without waiting.
        if (wait > 0) delay(wait)
        // Bumping tick relaunches the apply and load-report effects, which are both keyed on it.
        st.armAtMs = null; st.tick++
    }
    // Load report cadence: while not ready, report again every 500ms.
    LaunchedEffect(st.tick, clip?.angles, player, sync?.epoch, view.contentEpoch, view.phase) {
        val r = room ?: return@LaunchedEffect
        if (!following && !view.presenting) return@LaunchedEffect
        if (view.phase != WatchPhase.LIVE) return@LaunchedEffect
        val (load, download, report) = syncLoadOf(
            player, clip, camera ?: clip?.angles?.firstOrNull()?.cameraId, sources.isNotEmpty(), speed,
            st::sustained, st.streamedNow,
        )
        r.offerLoad(load, download)
        st.ownLoad = report
        if (report.state != ReadyState.READY && report.state != ReadyState.ERROR) {
            // Bumping tick relaunches this effect, since tick is one of its keys, so reports
            // repeat every 500 ms until READY or ERROR. The presenter effect above is also keyed
            // on tick, so it reapplies the held sync on each round.
            delay(500); st.tick++ // keep reporting until ready or failed
        }
    }

    // User seeks and speed changes become room commands, sent via sendUserCommand.
    LaunchedEffect(sync?.epoch, positionMs, speed, st.userSeek, st.userSpeed) {
        // Flags stay set when room, player or timeline is missing, so the next key change tries
        // again.
        if (!st.userSeek && !st.userSpeed) return@LaunchedEffect
        val r = room ?: return@LaunchedEffect
        val p = player ?: return@LaunchedEffect
        val timeline = timelineOf() ?: return@LaunchedEffect
        sendUserCommand(r, p, timeline, syncShiftUs(timeline, view, camera), speed, st.userSpeed)
        // Cleared only after sending, so each user action is sent once.
        st.userSeek = false; st.userSpeed = false
    }

}

/** Re-open delay for a failed stream: 2s, doubling with each try up to a 30s ceiling. */
internal fun streamRetryDelayMs(tries: Int): Long =
    min(30_000L, 2_000L shl tries.coerceIn(0, 4))

/** While a stream is missing, re-open it after [streamRetryDelayMs]; the try count
 *  resets once the stream is opened. */
@Composable
internal fun StreamRetryEffect(
    missing: Boolean,
    streams: Boolean,
    opened: Boolean,
    reopen: () -> Unit,
) {
    // A remembered plain array keeps the count across recompositions, and writing to it causes
    // none.
    val tries = remember { intArrayOf(0) }
    // Once the stream opens, the next failure starts again from 2 s.
    LaunchedEffect(opened) { if (opened) tries[0] = 0 }
    LaunchedEffect(missing, streams) {
        if (missing && streams) {
            // Tries 0 to 3 wait 2, 4, 8 and 16 s. From try 4 on the shift stays at 4, giving 32 s,
            // which is cut to 30 s.
            delay(streamRetryDelayMs(tries[0]))
            tries[0]++
            reopen()
        }
    }
}
