package video.pose.app.ui.calls

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.album.Copy
import video.pose.app.album.LoadMeasure
import video.pose.app.album.LocalLoad
import video.pose.app.album.Loader
import video.pose.app.album.RosterCarry
import video.pose.app.album.SyncView
import video.pose.app.album.WatchDiscovery
import video.pose.app.album.WatchPhase
import video.pose.app.album.WatchRole
import video.pose.app.album.WatchRoom
import video.pose.app.album.WatchRoomView
import video.pose.app.album.demos.DemoClipSource
import video.pose.app.album.demos.DemoEntry
import video.pose.app.album.demos.followDemoCopy
import video.pose.app.calls.SessionPhase
import video.pose.app.ui.album.CallLookup
import video.pose.app.ui.album.compare.CompareGroupController
import video.pose.app.ui.album.compare.ComparePhase
import video.pose.app.ui.t

/** How long a take-over waits for the claimed room to report presenting. */
const val CLAIM_WAIT_MS = 6_000L

const val FOLLOW_STALL_MS = 30_000L

const val WATCH_DOWNLOAD_WAIT_MS = 120_000L

/**
 * Coordinates the call stage with the watch room: publishes the room's state on [host], joins pushed rooms,
 * records left follows and restores the saved destination once this device stops owning the room.
 */
@Composable
internal fun CallWatchLayer(
    host: CallWatchHost,
    room: WatchRoom?,
    view: WatchRoomView,
    inCall: Boolean,
    channel: String?,
    workspace: Boolean,
    onRoomPage: Boolean,
    /** Drawn on the call stage. */
    stage: @Composable () -> Unit,
    /** A change re-runs discovery. */
    discoverKey: Any?,
    /** Joins only happen while this is true. */
    quiet: Boolean,
    /** Unsaved edits block joining and picking. */
    draftsDirty: () -> Boolean,
    /** Leaves the room page when a room held there ends without a saved destination. */
    leaveStage: () -> Unit,
    /** Captures the destination to return to once this device stops owning the room. */
    saveDestination: () -> () -> Unit = { leaveStage },
    /** The current call's entry, used for decline bookkeeping. */
    callEntry: Long? = LocalCallsParts.current?.controller?.session?.collectAsState()?.value?.entry,
    /** Shown while [CallWatchHost.picker] is set; gets the action that opens the chosen video. */
    picker: @Composable (pick: (open: () -> Unit) -> Unit) -> Unit,
) {
    val expanded = LocalCallExpanded.current
    // Runs after every composition so that the decline bookkeeping sees the current entry,
    // ownership and id.
    SideEffect { host.declined.observe(callEntry, view.owns, view.id) }
    host.held = stageHeld(expanded, view.owns, onRoomPage)

    // The stage's name resolver, rebuilt only when the roster changes.
    val roster = LocalCallsParts.current?.controller?.session?.collectAsState()?.value?.snapshot?.participants
    val presentNames = remember(roster) {
        val names = roster.orEmpty().associate { it.participantId to it.displayName }
        PresentNames { id -> names[id].orEmpty() }
    }
    val selfId = LocalCallsParts.current?.controller?.session?.collectAsState()?.value?.participantId
    LaunchedEffect(room, selfId) { room?.selfEndpoint = selfId }
    val nameOf = remember(presentNames) { { id: String -> presentNames.nameOf(id) } }
    // Compared by identity so the host is written only when the roster gives a new resolver.
    SideEffect { if (host.nameOf !== nameOf) host.nameOf = nameOf }

    val settled = rememberSettledRoster(room, view)
    val ringsOn = rememberDebounced(anyLoading(settled) && view.owns)
    val rings: Map<String, Loader> = if (ringsOn) tileRings(settled, selfId) else emptyMap()
    SideEffect { if (host.rings != rings) host.rings = rings }
    // Rebuilt on every composition, so the stage always sees the current names, self id and
    // tiling.
    host.stage = {
        CompositionLocalProvider(
            LocalPresentNames provides presentNames,
            LocalPresentSelf provides selfId,
            LocalPresentTiled provides host.tiled,
        ) { stage() }
    }
    host.available = inCall && room != null
    host.watching = view.owns
    host.presenting = view.presenting

    val call = LocalCallsParts.current?.controller?.session?.collectAsState()?.value
    val ownPresentation = LocalCallsParts.current?.controller
    LaunchedEffect(view.role, view.id) {
        // Only a presenter publishes its video id; any other role clears it with null.
        ownPresentation?.setOwnPresentVideo(view.id.takeIf { view.role == WatchRole.PRESENTER })
    }
    // No session counts as connected.
    val connected = call == null || call.phase == SessionPhase.CONNECTED
    val quietNow by rememberUpdatedState(quiet)
    val dirtyNow by rememberUpdatedState(draftsDirty)
    val inCallNow by rememberUpdatedState(inCall)
    val workspaceNow by rememberUpdatedState(workspace)
    val roomNow by rememberUpdatedState(room)
    val scope = rememberCoroutineScope()

    // Starts, takes over or opens the room for a picked video, then runs [open].
    fun pick(open: () -> Unit) {
        val watch = room ?: return
        if (draftsDirty()) {
            host.refusal = t("Please finish or discard the current edit.", "请先完成或放弃当前编辑。")
            return
        }
        val held = watch.view.value
        // Only the first saved destination is kept, so repeated picks return to where the first
        // one started.
        if (host.restoreDestination == null) host.restoreDestination = saveDestination()
        if (!held.owns) {
            // A refused start must undo the destination saved just above, or the next loss of
            // ownership would navigate to it.
            if (!watch.start()) {
                host.restoreDestination = null
                host.refusal = t("Not while recording.", "录制中不可用。")
                return
            }
        } else if (held.role != WatchRole.PRESENTER) {
            if (!watch.claim()) {
                host.refusal = t("Couldn't take over.", "未能接管。")
                return
            }
            scope.launch {
                // A timeout yields null, which counts as not leading, so the take-over is refused
                // after CLAIM_WAIT_MS.
                val led = withTimeoutOrNull(CLAIM_WAIT_MS) {
                    watch.view.first { it.presenting }
                }?.presenting == true
                if (led) {
                    host.closeAll()
                    open()
                } else {
                    host.refusal = t("Couldn't take over.", "未能接管。")
                }
            }
            return
        }
        host.closeAll()
        open()
    }

    // Joins [id] if the latest call, workspace, quiet and draft state still allow it.
    fun joinNow(id: String) {
        val watch = roomNow ?: return
        if (!inCallNow || !workspaceNow) return
        if (id in host.declined.now()) return
        // Never joins over an owned room, outside quiet, or with unsaved drafts.
        if (watch.view.value.owns || !quietNow || dirtyNow()) return
        if (host.restoreDestination == null) host.restoreDestination = saveDestination()
        // A refused join drops the saved destination, so nothing is restored for a room that never
        // opened.
        if (!watch.join(id)) {
            host.restoreDestination = null
        }
    }

    val dirty = draftsDirty()
    // Keyed on quiet and dirty so that discovery runs again once an edit is finished or quiet
    // returns.
    LaunchedEffect(inCall, connected, room, channel, workspace, view.owns, call?.snapshot, discoverKey, quiet, dirty) {
        val watch = room ?: return@LaunchedEffect
        if (!inCall || !connected || channel == null || !workspace || view.owns) return@LaunchedEffect
        val answer = watch.discoverCurrent()
        if (answer is WatchDiscovery.Room) joinNow(answer.session.id)
    }
    LaunchedEffect(view.phase, view.ended, view.id, view.role) { leftFollowerId(view)?.let(host.declined::left) }

    val pushed = call?.snapshot?.watchRoom
    val pushedId = pushed?.id
    var pushedBefore by remember { mutableStateOf<String?>(null) }
    var joinEnded by remember { mutableStateOf<Pair<String, Long>?>(null) }
    LaunchedEffect(
        pushedId, pushed?.revision, inCall, connected, room, workspace, view.owns, view.id, view.role, quiet,
        dirty,
    ) {
        val watch = room
        // A terminal end is remembered in joinEnded, so the block outlives later runs whose view
        // no longer reports the end.
        val terminal = terminalJoin(view, pushedId, pushed?.revision)
        if (terminal != null) joinEnded = terminal
        // Only the exact id and revision that ended are blocked; a new revision of the same pushed
        // room may be joined again.
        val blocked = joinBlocked(terminal ?: joinEnded, pushedId, pushed?.revision)
        val target = if (blocked) {
            null
        } else {
            pushedJoinTarget(inCall, connected, pushedId, view.owns, host.declined.now(), view.id, view.role)
        }
        if (target != null && workspace && watch != null) {
            // A held follow gives way to the newly pushed room.
            if (watch.view.value.owns && watch.view.value.role != WatchRole.PRESENTER && quietNow && !dirty) {
                // The "local_replaced" reason is one terminalJoin ignores, so giving way here
                // never blocks a later join of the abandoned room.
                watch.abandon("local_replaced")
            }
            joinNow(target)
        }
        // The previous pushed id must be read before it is overwritten, so that a push
        // disappearing between runs can be detected.
        val gone = pushedBefore
        pushedBefore = pushedId
        if (watch != null && pushedRoomGone(gone, pushedId, view.id, view.owns, view.role)) {
            // Non-null here because pushedRoomGone is false when the previous id is null.
            confirmPushedEnd(
                previousId = gone!!,
                view = { watch.view.value },
                discover = { watch.discoverCurrent() },
                abandon = { watch.abandon("ended") },
            )
        }
    }

    var heldBefore by remember { mutableStateOf(false) }
    SideEffect {
        // Remembers that the room was held here, so that losing it later leaves the room page only
        // in that case.
        if (view.owns && onRoomPage && (host.held || inCall)) heldBefore = true
        if (view.owns && inCall && host.restoreDestination == null) host.restoreDestination = saveDestination()
    }
    // Once the room is no longer owned, return to the saved destination or leave the room page.
    LaunchedEffect(view.owns, view.generation, view.phase, host.restoreDestination) {
        // The destination is cleared before it runs, so each loss of ownership restores at most
        // once.
        if (!view.owns) {
            val restore = host.restoreDestination
            host.restoreDestination = null
            if (restore != null) {
                restore()
            } else if (heldBefore && onRoomPage) {
                leaveStage()
            }
            heldBefore = false
        }
    }
    // Leaving the call closes every overlay.
    LaunchedEffect(inCall) { if (!inCall) host.closeAll() }
    if (host.picker) picker(::pick)
    if (host.sheet) CallWatchSheet(host, room, host.screenOn, host.openScreen)
}

/** The rows of the share sheet. */
internal fun shareSheetRows(presenting: Boolean, screenOn: Boolean): List<ShareRow> = when {
    presenting -> listOf(ShareRow.STOP, ShareRow.CHANGE)
    screenOn -> listOf(ShareRow.VIDEO, ShareRow.SCREEN)
    else -> listOf(ShareRow.VIDEO)
}

/** Whether the stage holds the room: expanded, owned and on the room page. */
internal fun stageHeld(expanded: Boolean, owns: Boolean, onRoomPage: Boolean): Boolean =
    expanded && owns && onRoomPage

/** Which pushed room id to join now, or null. */
internal fun pushedJoinTarget(
    inCall: Boolean, connected: Boolean, pushedId: String?, owns: Boolean, declined: Set<String>,
    viewId: String? = null, role: WatchRole? = null,
): String? {
    if (pushedId == null || !inCall || !connected) return null
    if (pushedId in declined) return null
    // Without an owned room, any pushed room not declined is joined.
    if (!owns) return pushedId
    // An owned room is left for the pushed one only when this device follows a different room.
    return pushedId.takeIf { role != WatchRole.PRESENTER && viewId != pushedId }
}

/** Whether the followed room stopped being pushed. */
internal fun pushedRoomGone(
    previousId: String?,
    pushedId: String?,
    viewId: String?,
    owns: Boolean,
    role: WatchRole?,
): Boolean =
    previousId != null && pushedId == null && owns && viewId == previousId &&
        role != WatchRole.PRESENTER

/**
 * The pushed id and revision to block after the room ended on them; null when there is no end record or it
 * ended by leaving, local replacement or capture.
 */
internal fun terminalJoin(
    v: WatchRoomView, pushedId: String?, revision: Long?,
): Pair<String, Long>? {
    // No end record means nothing to block.
    val ended = v.ended ?: return null
    if (pushedId == null || revision == null) return null
    if (v.phase != WatchPhase.ENDED || v.id != pushedId) return null
    return when (ended) {
        "left", "local_replaced", "capture" -> null
        else -> pushedId to revision
    }
}

/** Whether this exact pushed revision already ended a join ([tried] == the exact pair). */
internal fun joinBlocked(tried: Pair<String, Long>?, pushedId: String?, revision: Long?): Boolean =
    tried != null && pushedId != null && revision != null && tried == (pushedId to revision)

/** Whether [v] still follows [previousId] without presenting. */
internal fun stillFollowing(previousId: String, v: WatchRoomView): Boolean =
    v.owns && v.id == previousId && v.role != WatchRole.PRESENTER

/** Abandons the room when discovery finds none and the room is still followed. */
internal suspend fun confirmPushedEnd(
    previousId: String,
    view: () -> WatchRoomView,
    discover: suspend () -> WatchDiscovery,
    abandon: () -> Unit,
) {
    val confirmation = discover()
    // Discovery suspends, so the view is read again only after it returns; a follow that changed
    // meanwhile is not abandoned.
    if (confirmation is WatchDiscovery.None && stillFollowing(previousId, view())) {
        abandon()
    }
}

/** The id of a followed room this device left, or null. */
internal fun leftFollowerId(v: WatchRoomView): String? =
    v.id.takeIf {
        v.phase == WatchPhase.ENDED &&
            v.ended == "left" && v.role != null && v.role != WatchRole.PRESENTER
    }

/** Whether a presentation of [generation] may open against [view]; a null generation always may. */
internal fun presentationOpenAllowed(generation: Long?, view: WatchRoomView?): Boolean =
    generation == null || (view != null && view.owns && view.generation == generation)

internal fun followLoadingLabel(copy: Copy?): String = when (copy) {
    is Copy.Unavailable -> t("Can't load video", "无法加载视频")
    is Copy.Downloading -> {
        // Whole percent of parts, held below 100 until the copy is no longer downloading. For
        // example, 7 of 8 parts shows 87% and 8 of 8 shows 99%. A null or zero part total shows no
        // percentage.
        val pct = copy.totalParts?.takeIf { it > 0 }?.let { (copy.doneParts * 100 / it).coerceIn(0, 99) }
        t("Loading video…", "视频加载中…") + (pct?.let { " $it%" } ?: "")
    }
    else -> t("Loading video…", "视频加载中…")
}

/**
 * A streamable video never needs a download. An offline copy needs none either; only a missing or
 * still-downloading copy does.
 */
internal fun presentNeedsDownload(copy: Copy?, streamable: Boolean): Boolean =
    !streamable && (copy is Copy.None || copy is Copy.Downloading)


/**
 * Shows the followed copy's loading state and offers its load to [room]; while the follow watch is not stalled
 * it waits on the watch and then shows the copy as failed.
 */
internal suspend fun followLoad(
    host: CallWatchHost?,
    room: WatchRoom,
    target: Any?,
    runId: String,
    copy: Copy?,
    moved: () -> Long = { 0L },
    queued: () -> Boolean = { false },
    log: (String) -> Unit = { Log.i("PoseWatch", it) },
    retry: () -> Unit,
) {
    fun show(failed: Boolean) {
        val shown: Copy? = if (failed) Copy.Unavailable(Copy.Why.NETWORK) else copy
        host?.loading = followLoadingLabel(shown)
        host?.loadingFailed = shown is Copy.Unavailable
        host?.loadingTooOld = false
        // Same rule as followLoadingLabel, so the number and the label always agree.
        host?.loadingPct = (shown as? Copy.Downloading)
            ?.takeIf { (it.totalParts ?: 0) > 0 }
            ?.let { (it.doneParts * 100 / it.totalParts!!).coerceIn(0, 99) }
        val (load, download) = LoadMeasure.of(shown ?: Copy.None, false, false, 0L, 2305843009213693951L, 1.0f, false)
        room.offerLoad(load, download)
    }

    val watch = host?.followWatch
    if (watch != null) {
        watch.observe(target, copy)?.let { log("event=follow load run=$runId copy=$it") }
    }
    // A stalled watch shows the copy as failed at once and stops waiting.
    show(watch != null && watch.stalled)
    // An unavailable copy is shown as is, with no wait.
    if (watch == null || watch.stalled || copy is Copy.Unavailable) return
    watch.await(retry, { log("event=follow load run=$runId $it") }, moved, queued)
    // Reached only after the watch gives up, so the copy is then shown as failed.
    show(true)
}

/** Marks the follow as failed when the call's video can't be resolved. */
internal fun followCallUnresolved(host: CallWatchHost?, room: WatchRoom, lookup: CallLookup) {
    if (host != null) {
        if (host.loading == null) host.loading = t("Loading video…", "视频加载中…")
        host.loadingPct = null
        host.loadingFailed = true
        host.loadingTooOld = lookup == CallLookup.TooOld
    }
    // Offered as failed and needing a download, over a 30 s window.
    room.offerLoad(LocalLoad(null, 30_000L, decoderReady = false, failed = true), true)
}

internal fun callLookupLine(lookup: CallLookup): String =
    if (lookup == CallLookup.TooOld) {
        t("Recording too old to show", "录像太早，无法显示")
    } else {
        t("Couldn't load the video", "视频加载失败")
    }

/** Copies a published demo clip for a follow; returns whether the copy succeeded. */
internal suspend fun followDemoLoad(
    host: CallWatchHost?,
    room: WatchRoom,
    demos: DemoClipSource,
    entry: DemoEntry.Published,
    fence: () -> Boolean,
): Boolean = coroutineScope {
    if (host?.loading == null) host?.loading = t("Loading video…", "视频加载中…")
    if (host != null && host.loadingFailed) host.loadingFailed = false
    if (host != null && host.loadingTooOld) host.loadingTooOld = false
    val needed = 30_000L
    // Mirrors the demo copy's progress while it is fetched.
    val watcher = launch {
        demos.copyOf(entry).collect { copy ->
            host?.loading = followLoadingLabel(copy)
            room.offerLoad(LocalLoad(null, needed, decoderReady = false), presentNeedsDownload(copy, false))
        }
    }
    // The finally cancels the progress watcher even when the copy throws or is cancelled.
    val copied = try {
        followDemoCopy(demos, entry, fence)
    } finally {
        watcher.cancel()
    }
    // A failure is shown only while the fence still holds; otherwise the result is returned
    // silently.
    if (!copied && fence()) {
        host?.loadingFailed = true
        room.offerLoad(LocalLoad(null, needed, decoderReady = false, failed = true), true)
    }
    copied
}

/** The roster settled against the ids that were ready for the same content epoch. */
@Composable
internal fun rememberSettledRoster(room: WatchRoom?, view: WatchRoomView): SyncView {
    // A plain array, not Compose state, so writing it during composition never schedules another
    // recomposition; it only carries the ready ids from one composition to the next.
    val held = remember { arrayOf<Pair<Long, Set<String>>>(-1L to emptySet()) }
    val wake = remember { mutableIntStateOf(0) }
    val s = view.sync.sync
    // Recomposes once the sync request is due.
    LaunchedEffect(s?.epoch, s?.requestedAtMs) {
        val r = room ?: return@LaunchedEffect
        val sync = s ?: return@LaunchedEffect
        val at = sync.requestedAtMs
        // The sync is treated as due 1.5 s after it was requested on the server clock. For
        // example, requested at 10_000 with the server at 10_400 gives a 1_100 ms wait. An already
        // past request waits for nothing and bumps nothing.
        val due = at + 1_500L - r.serverNow()
        if (due > 0L) {
            delay(due)
            wake.intValue++
        }
    }
    // Read so a wake recomposes.
    wake.intValue
    // Ready ids carry over only within the same content epoch; a new epoch settles from an empty
    // set.
    val was = held[0].takeIf { it.first == view.contentEpoch }?.second ?: emptySet()
    val settled = RosterCarry.settle(view.sync, was, room?.serverNow() ?: 0L)
    held[0] = view.contentEpoch to RosterCarry.readyIds(settled)
    return settled
}

internal fun compareLoadOf(
    phase: ComparePhase?,
    buffering: Boolean,
    facts: CompareGroupController.LoadFacts?,
    speed: Float = 1.0f,
): LocalLoad {
    val window = 30_000L
    return when {
        phase == ComparePhase.FAILED -> LocalLoad(null, window, decoderReady = false, failed = true)
        phase == ComparePhase.READY && facts != null ->
            if (facts.local) {
                // A local clip reports the whole window as already loaded.
                LocalLoad(window, window, 1L, 1L, true, buffering, fullyLocal = true)
            } else {
                LocalLoad(facts.aheadMs, facts.neededMs, decoderReady = true, buffering = buffering)
            }
        else -> LocalLoad(null, window, decoderReady = false)
    }
}
