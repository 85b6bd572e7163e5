package video.pose.app.ui.album

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import video.pose.app.album.Clip
import video.pose.app.album.ClipAngle
import video.pose.app.album.ClipKey
import video.pose.app.album.ConcatenatedTimeline
import video.pose.app.album.Copy
import video.pose.app.album.MarkDrawing
import video.pose.app.album.MediaRef
import video.pose.app.album.SceneItem
import video.pose.app.album.SceneMode
import video.pose.app.album.WatchAnchor
import video.pose.app.album.WatchPhase
import video.pose.app.album.WatchPicture
import video.pose.app.album.WatchRole
import video.pose.app.album.WatchRoomView
import video.pose.app.album.WatchScene
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

/** Only a participant (presenter or follower) has anything to release; it does so unless the leave is
 *  quiet, and always when recording stopped meanwhile. */
fun watchReleaseNeeded(captureQuiet: Boolean, stopped: Boolean, tookPart: Boolean): Boolean =
    tookPart && (!captureQuiet || stopped)

/** The loop bounds a player uses. A follower never trim-loops, so while following the bounds are null;
 *  a presenter (not following) keeps its loop bounds. */
fun followTrimBounds(following: Boolean, bounds: PlaybackLoop?): PlaybackLoop? =
    if (following) null else bounds

/** The follower's seat for the shared [positionUs] shifted by [offsetUs]: the item, its local time in ms
 *  and its source pts. Null without a timeline or when the position can't be located. */
fun followerSeat(timeline: ConcatenatedTimeline?, offsetUs: Long, positionUs: Long): FollowerSeat? {
    // The shift is applied before locating, so the item and local time are in the follower's own
    // timeline.
    val loc = timeline?.locate(positionUs + offsetUs) ?: return null
    // Integer division truncates to whole ms, e.g. 1_999 µs gives 1 ms.
    return FollowerSeat(loc.itemIndex, loc.localUs / 1000, loc.sourcePtsUs)
}

/** The follower's logical time of the scene item's source frame, or null when there is no timeline or the
 *  follower's camera differs from the item's camera. */
fun followerAnchorUs(timeline: ConcatenatedTimeline?, cameraId: String?, item: SceneItem): Long? {
    if (timeline == null || cameraId != item.state.cameraId) return null
    return timeline.logicalOfSource(item.state.streamId, item.state.sourcePtsUs)
}

/** Whether this follower can place the scene item in its own timeline. */
fun followerMatches(timeline: ConcatenatedTimeline?, cameraId: String?, item: SceneItem): Boolean =
    followerAnchorUs(timeline, cameraId, item) != null

/** Where the follower's clock should be right now: the anchor plus the presenter's speed-aware advance
 *  since the item's snapshot. */
fun followerTargetUs(anchorUs: Long, item: SceneItem, serverNowMs: Long): Long =
    anchorUs + sharedPositionUs(0L, item.state.playing, item.state.speed, item.state.atMs, serverNowMs)

/** The shared clock now, from the presenter's last snapshot (positionUs at atMs, advancing at speed while
 *  playing), in microseconds. Never negative; clamped below [endUs] when one is given (null = unbounded). */
fun sharedPositionUs(
    positionUs: Long,
    playing: Boolean,
    speed: Float,
    atMs: Long,
    serverNowMs: Long,
    endUs: Long? = null,
): Long {
    // Elapsed time is floored at zero, so a server time earlier than the snapshot never winds the
    // clock back.
    val advanced =
        if (playing) positionUs + (max(serverNowMs - atMs, 0L) * 1000 * speed).toLong() else positionUs
    // Keeps the position strictly below endUs so it never lands on the end itself. An endUs of 0
    // or less pins the result to 0. Example: 1_000_000 µs playing at speed 1.5 from atMs 1000 to
    // now 3000 gives 1_000_000 + 2000 × 1000 × 1.5 = 4_000_000.
    return (endUs?.let { advanced.coerceIn(0, max(it - 1, 0)) } ?: max(advanced, 0))
}

/** Whether a follower's clock has drifted enough from the presenter's to correct. Under 180 ms never;
 *  paused, any larger drift; playing, only from 400 ms on and when the last correction is at least 3 s ago
 *  (or there was none). */
fun followDrifted(
    localMs: Long,
    wantedMs: Long,
    playing: Boolean,
    lastCorrectionAgoMs: Long?,
): Boolean {
    val diff = abs(localMs - wantedMs)
    if (diff < 180) return false
    if (!playing) return true
    // While playing, a drift between 180 and 399 ms is tolerated. Larger drifts are corrected at
    // most once every 3 s, so repeated seeks don't fight the player.
    return diff >= 400 && (lastCorrectionAgoMs == null || lastCorrectionAgoMs >= 3000)
}

/** A rewind (the wanted time is more than 180 ms behind the current one while playing) re-seats even
 *  without [force]. */
fun followRewind(wantedMs: Long, currentMs: Long, playing: Boolean, force: Boolean): Boolean =
    playing && !force && wantedMs < currentMs - 180

/** True only when both focused items are playing and [seed]'s extrapolated position is ahead of [next]'s
 *  by more than [toleranceUs], i.e. the presenter jumped backward. */
fun presenterBackwardSeek(seed: WatchScene?, next: WatchScene, toleranceUs: Long = 400_000): Boolean {
    val old = seed?.items?.getOrNull(seed.focus)?.state ?: return false
    val now = next.items.getOrNull(next.focus)?.state ?: return false
    if (!old.playing || !now.playing) return false
    // The old snapshot is extrapolated to the new snapshot's atMs, not to the current time.
    // Example: seed at 10 s, atMs 0, speed 1; next at 11 s, atMs 2000. The old snapshot predicts
    // 12 s, which is 1 s ahead of next, above the 0.4 s tolerance, so this counts as backward.
    return sharedPositionUs(seed.positionUs, old.playing, old.speed, old.atMs, now.atMs) - next.positionUs > toleranceUs
}

/** Wraps a single presenter item into a single-mode [WatchScene] focused on it, or null when the resulting
 *  scene is not valid. */
fun presenterScene(ref: MediaRef, anchor: WatchAnchor, positionUs: Long, view: WatchPicture): WatchScene? =
    WatchScene(SceneMode.SINGLE, listOf(SceneItem(ref, anchor)), 0, positionUs, view).takeIf { it.valid }

/** The picture a following viewer mirrors: the scene's picture when its focused item matches this
 *  follower's timeline and camera, otherwise null. */
fun watchMirror(view: WatchRoomView, cameraId: String?, timeline: ConcatenatedTimeline?): WatchPicture? {
    if (!view.following) return null
    val scene = view.scene ?: return null
    val item = scene.items?.getOrNull(scene.focus) ?: return null
    if (!followerMatches(timeline, cameraId, item)) return null
    return scene.view
}

/** The camera of the scene focus when following and [hasAngle] says it is not available locally. */
fun watchMissingCamera(view: WatchRoomView, hasAngle: (String) -> Boolean): String? {
    if (!view.following) return null
    // A missing scene returns null from inside the index argument.
    val focus = view.scene?.items?.getOrNull(view.scene?.focus ?: return null) ?: return null
    val camera = focus.state.cameraId
    return camera.takeIf { !hasAngle(it) }
}

/** The cameras to fetch while following quietly: the angles with no copy yet. */
fun watchAnglesToFetch(following: Boolean, quiet: Boolean, angles: List<ClipAngle>): List<String> =
    if (following && quiet) angles.filter { it.copy is Copy.None }.map { it.cameraId } else emptyList()

/** Which fetched (run, camera) copies to cancel: those still without a copy or downloading. A completed
 *  copy is not aborted. */
fun watchCopiesToCancel(fetched: Set<Pair<ClipKey, String>>, clips: List<Clip>): List<Pair<ClipKey, String>> =
    fetched.filter { (key, cam) ->
        val copy = clips.firstOrNull { it.key == key }?.angles?.firstOrNull { it.cameraId == cam }?.copy
        // A clip or angle that can't be found yields a null copy, which matches neither case, so
        // nothing is cancelled for it.
        copy is Copy.None || copy is Copy.Downloading
    }

/** True once per [target] when there is no copy yet; the target is recorded in [requested]. */
fun <T> followFetchNeeded(copy: Copy?, target: T, requested: MutableSet<T>): Boolean {
    // Short-circuit: a target that already has a copy is never recorded. add returns false for a
    // target already in the set, which makes this true only once.
    return (copy == null || copy is Copy.None) && requested.add(target)
}

/** Drops the fetched copies and requests that don't belong to [keepRun] (all of them when it is null) and returns the dropped copies. */
fun releaseFollowFetch(fetched: MutableSet<Pair<ClipKey, String>>, requested: MutableSet<Triple<String, ClipKey, String>>, keepRun: ClipKey?): Set<Pair<ClipKey, String>> {
    // The dropped pairs are collected before removeAll, so the set is not changed while it is
    // being filtered.
    val released = fetched.filterTo(mutableSetOf()) { it.first != keepRun }
    fetched.removeAll(released)
    // The requests are keyed by their second member, the run key. Requests for other runs are
    // forgotten, so they can be made again later.
    requested.removeAll { it.second != keepRun }
    return released
}

/** Whether any of these angles is downloading or not yet started. */
fun watchFetching(angles: List<ClipAngle>): Boolean = angles.any { it.copy is Copy.Downloading || it.copy is Copy.None }

/** Resolves the top watch strip from the current phase and role, the missing camera, a version mismatch
 *  and whether angles are being fetched. Null = no strip. */
fun watchStrip(
    view: WatchRoomView,
    presenterName: String?,
    missingCamera: String?,
    mismatch: Boolean = false,
    fetching: Boolean = false,
): WatchStripView? {
    // RESUMING has to be handled before the phase filter below, which would otherwise return null
    // for it.
    if (view.phase == WatchPhase.RESUMING) return if (view.role == WatchRole.FOLLOWER) {
        // Copy reads from role + phase only; the away flag is not used here.
        WatchStripView(t("Reconnecting…", "重新连接…"), t("Leave", "退出"), StripAction.LEAVE)
    } else WatchStripView(t("Reconnecting…", "重新连接…"), null, StripAction.NONE) // presenter
    if (view.phase != WatchPhase.LIVE && view.phase != WatchPhase.STARTING && view.phase != WatchPhase.JOINING) return null
    return when (view.role) {
        WatchRole.PRESENTER -> WatchStripView(t("Watching together", "一起看"), null, StripAction.NONE)
        WatchRole.FOLLOWER -> when {
            // A missing camera, or a mismatch while fetching, shows the fetching state first.
            (missingCamera != null || (mismatch && fetching)) && view.phase == WatchPhase.LIVE -> WatchStripView(t("Getting the cameras…", "正在获取机位…"), t("Leave", "退出"), StripAction.LEAVE)
            // This version can't follow: offer the download instead.
            mismatch && view.phase == WatchPhase.LIVE -> WatchStripView(t("This version can't follow", "此版本无法跟随"), t("Download", "下载"), StripAction.DOWNLOAD)
            else -> WatchStripView(t("Following ", "跟随 ") + (presenterName ?: "") + (if (view.away) t(" · Presenter away", " · 主持人暂离") else ""), t("Leave", "退出"), StripAction.LEAVE)
        }
        else -> null
    }
}

/** The strip shown on the video stage: the full strip without its Leave action while resuming, or for a
 *  live follower with a missing camera or a mismatch; otherwise only the presenter-away note. */
fun watchStripOnStage(
    view: WatchRoomView,
    presenterName: String?,
    missingCamera: String?,
    mismatch: Boolean = false,
    fetching: Boolean = false,
): WatchStripView? {
    val full = watchStrip(view, presenterName, missingCamera, mismatch, fetching) ?: return null
    // Only a LEAVE action is stripped for the stage. A DOWNLOAD action stays, so the mismatch
    // strip still offers it.
    val stageAction = if (full.kind == StripAction.LEAVE) full.copy(action = null, kind = StripAction.NONE) else full
    if (view.phase == WatchPhase.RESUMING) return stageAction
    if (view.role == WatchRole.FOLLOWER) {
        // Presenter-away is only shown once there is no missing camera or mismatch to report.
        if (view.phase == WatchPhase.LIVE && (missingCamera != null || mismatch)) return stageAction
        if (view.away) return WatchStripView(t("Presenter away", "主持人暂离"), null, StripAction.NONE)
    }
    return null
}

/** The watch-together status strip: an icon, the status line and up to two text actions. */
@Composable
fun WatchStrip(
    view: WatchStripView,
    onAction: (StripAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier
            .fillMaxWidth()
            .background(Pose.videoChip)
            .border(1.5.dp, Pose.videoChipEdge)
            .padding(start = 16.dp, top = 0.dp, end = 4.dp, bottom = 0.dp)
            .heightIn(min = 48.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Groups, null, tint = Pose.primary, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(
            view.line,
            Modifier.weight(1f),
            color = Pose.onVideo,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The primary button reports view.kind and the secondary button reports secondaryKind.
        // Each is shown only when its label is present.
        view.action?.let { label ->
            TextButton(onClick = { onAction(view.kind) }, modifier = Modifier.heightIn(min = 48.dp)) {
                Text(
                    label,
                    color = if (view.destructive) MaterialTheme.colorScheme.error else Pose.primary,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
        view.secondary?.let { label ->
            TextButton(onClick = { onAction(view.secondaryKind) }, modifier = Modifier.heightIn(min = 48.dp)) {
                Text(label, color = Pose.onVideo2, style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}

/** The on-screen live stroke. When a new shape continues the one shown, it is animated towards the new
 *  shape over 125 ms; otherwise the new shape (or nothing) is shown at once. */
@Composable
fun rememberMirroredLiveStroke(target: MarkDrawing.Shape?): MarkDrawing.Shape? {
    var shown by remember { mutableStateOf<MarkDrawing.Shape?>(null) }
    // A new target cancels the running loop. The next animation then starts from the partly
    // animated shape that is currently shown.
    LaunchedEffect(target) {
        val destination = target
        if (destination == null) {
            shown = null; return@LaunchedEffect
        }
        // Only a shape continuing the shown stroke animates; anything else jumps to the destination.
        val origin = shown
        // Equal shapes, and the very first shape (shown starts null), jump at once instead of
        // animating.
        if (origin == null || origin == destination || !continuesLiveStroke(origin, destination)) {
            shown = destination; return@LaunchedEffect
        }
        // The clock starts at the first frame, so that frame draws progress 0 (the origin) and the
        // stroke reaches the destination 125 ms later.
        var startedAt = -1L
        var progress: Float
        do {
            progress = withFrameMillis { now ->
                if (startedAt < 0) startedAt = now
                ((now - startedAt) / 125f).coerceIn(0f, 1f)
            }
            shown = interpolateLiveStroke(origin, destination, progress)
        } while (progress < 1f)
    }
    return shown
}

/** Whether [to] is the same kind of shape as [from] with the same starting point (for a pen, the same
 *  first point and no fewer points). */
fun continuesLiveStroke(from: MarkDrawing.Shape, to: MarkDrawing.Shape): Boolean = when {
    from is MarkDrawing.Shape.Arrow && to is MarkDrawing.Shape.Arrow ->
        from.x1 == to.x1 && from.y1 == to.y1
    from is MarkDrawing.Shape.Line && to is MarkDrawing.Shape.Line ->
        from.x1 == to.x1 && from.y1 == to.y1
    from is MarkDrawing.Shape.Circle && to is MarkDrawing.Shape.Circle ->
        from.cx == to.cx && from.cy == to.cy
    // Points are flattened x,y pairs, so indices 0 and 1 are the first point. The new path must be
    // at least as long as the old one.
    from is MarkDrawing.Shape.Pen && to is MarkDrawing.Shape.Pen ->
        from.points.size >= 2 && to.points.size >= 2 && from.points[0] == to.points[0] && from.points[1] == to.points[1] && from.points.size <= to.points.size
    else -> false
}

fun interpolateLiveStroke(from: MarkDrawing.Shape?, to: MarkDrawing.Shape, t: Float): MarkDrawing.Shape {
    // t ≥ 1 returns [to] itself, so the last frame matches the destination exactly, free of
    // rounding. The colour always comes from [to].
    if (from == null || t >= 1f || !continuesLiveStroke(from, to)) return to
    fun lerp(a: Int, b: Int) = (a + (b - a) * t).roundToInt()
    // continuesLiveStroke has already held, so only a Pen pair reaches the else branch and its
    // casts.
    return when {
        from is MarkDrawing.Shape.Arrow && to is MarkDrawing.Shape.Arrow ->
            MarkDrawing.Shape.Arrow(lerp(from.x1, to.x1), lerp(from.y1, to.y1), lerp(from.x2, to.x2), lerp(from.y2, to.y2), to.colour)
        from is MarkDrawing.Shape.Line && to is MarkDrawing.Shape.Line ->
            MarkDrawing.Shape.Line(lerp(from.x1, to.x1), lerp(from.y1, to.y1), lerp(from.x2, to.x2), lerp(from.y2, to.y2), to.colour)
        from is MarkDrawing.Shape.Circle && to is MarkDrawing.Shape.Circle ->
            MarkDrawing.Shape.Circle(lerp(from.cx, to.cx), lerp(from.cy, to.cy), lerp(from.r, to.r), to.colour)
        else -> MarkDrawing.Shape.Pen(
            interpolatePen((from as MarkDrawing.Shape.Pen).points, (to as MarkDrawing.Shape.Pen).points, t),
            to.colour
        )
    }
}

/** Interpolates two pen paths of flattened x,y points; where one path is shorter, its last point is
 *  repeated. Returns [to] when either path is empty. */
fun interpolatePen(from: List<Int>, to: List<Int>, t: Float): List<Int> {
    // Integer division drops an odd trailing value.
    val fromCount = from.size / 2
    val toCount = to.size / 2
    if (fromCount == 0 || toCount == 0) return to
    val count = max(fromCount, toCount)
    return buildList(count * 2) {
        for (i in 0 until count) {
            // Indices clamp to each path's last point. Example: from has 2 points and to has 4, so
            // from supplies points 0, 1, 1, 1.
            val f = min(i, fromCount - 1) * 2
            val target = min(i, toCount - 1) * 2
            fun lerp(a: Int, b: Int) = (a + (b - a) * t).roundToInt()
            add(lerp(from[f], to[target]))
            add(lerp(from[f + 1], to[target + 1]))
        }
    }
}

/** The notice shown once the watch has ended, derived from its end reason; null for a silent end. */
fun watchEndNotice(view: WatchRoomView): String? {
    // Only start_failed and unlisted reasons produce a notice. Any new reason shows the generic
    // ended text until it is listed.
    if (view.phase != WatchPhase.ENDED) return null
    val e = view.ended ?: return null
    return when (e) {
        "stopped" -> null
        "account" -> null
        "start_failed" -> t("Could not start. Try again.", "未能开始，请重试")
        "left" -> null
        "local_replaced" -> null
        "capture" -> null
        else -> t("Watch together ended", "一起看已结束")
    }
}
