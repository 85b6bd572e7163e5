/*
 * Decides whether a new list of compare panes is applied only on this device or, in an owned watch
 * room, published as a presenter scene edit. editedArrangement re-bases pane offsets so the shared
 * playhead stays put across the edit. submitCompareEdit rejects overlapping attempts, snapshots
 * workspace state, claims presenter if needed through awaitClaim, and applies and publishes only
 * if nothing changed in the meantime. sharedCompareBack uses the same path to leave compare for
 * the focused pane, and every scene-edit ticket is cancelled unless the edit completes.
 */
package video.pose.app.ui.calls

import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import video.pose.app.album.CuePosition
import video.pose.app.album.MediaRef
import video.pose.app.album.WatchRole
import video.pose.app.album.WatchRoom
import video.pose.app.album.WatchRoomView
import video.pose.app.ui.Screen
import video.pose.app.ui.album.CompareArrangement
import video.pose.app.ui.album.CompareSelection
import video.pose.app.ui.album.CompareSource
import video.pose.app.ui.album.compare.CompareView

/**
 * Extra wait in awaitClaim after its first window runs out; a claim that settles during this wait
 * is still reported as failed.
 */
const val CLAIM_SETTLE_MS = 120_000L

fun editedArrangement(
    old: List<CompareSource>,
    next: List<CompareSource>,
    view: CompareView,
): CompareArrangement? {
    val oldIndex = old.mapIndexed { i, source -> CompareSelection.key(source) to i }.toMap()
    // The anchor is the first new pane that also existed before; its playback time is what the new
    // position preserves.
    val anchorIndex = next.indexOfFirst { oldIndex.containsKey(CompareSelection.key(it)) }
    // With no surviving pane, or offsets that don't match the old panes, there is no arrangement
    // to carry over.
    if (anchorIndex < 0 || view.offsetsUs.size != old.size) return null
    // Sources that weren't in the old arrangement start at offset zero.
    val start = next.map { source -> oldIndex[CompareSelection.key(source)]?.let { view.offsetsUs[it] } ?: 0L }
    // Offsets are shifted so the smallest becomes zero; e.g. old offsets [0, 500] at position
    // 1000, keeping only the second pane, gives start [500], offsets [0], position 1000 + 500 - 0
    // = 1500.
    val base = start.minOrNull() ?: 0L
    val offsets = start.map { it - base }
    val anchor = oldIndex.getValue(CompareSelection.key(next[anchorIndex]))
    return CompareArrangement(
        0,
        offsets,
        (view.positionUs + view.offsetsUs[anchor] - offsets[anchorIndex]).coerceAtLeast(0L),
    )
}

/**
 * Applies a compare edit locally, or, when this client owns the watch room, claims the presenter
 * role and publishes the edit as a scene edit.
 */
fun submitCompareEdit(
    workspace: PlayerWorkspaceState,
    room: WatchRoom?,
    scope: CoroutineScope,
    next: List<CompareSource>,
    current: () -> Boolean = { true },
    action: Int = workspace.compareActionGeneration,
    onUnshareable: () -> Unit = {},
    apply: () -> Unit,
) {
    // An edit already in flight makes further submissions no-ops until it finishes.
    if (workspace.compareEditAttempt != null) return
    // Staying on compare with identical sources needs no shared edit.
    if (workspace.screen == Screen.COMPARE && next == workspace.compareSources) {
        apply()
        return
    }
    if (room == null || !room.view.value.owns) {
        apply()
        return
    }
    // A viewer can only share panes that have a watch reference; a presenter proceeds, and panes
    // without one are dropped by sceneSelection.
    if (
        room.view.value.role != WatchRole.PRESENTER &&
        next.any { it.watchReference == null }
    ) {
        room.note("event=watch edit refused reason=local_only panes=${next.size}")
        onUnshareable()
        return
    }
    workspace.dropCompareEdit()
    // Without a ticket nothing is published and the attempt is not marked.
    val ticket = room.beginSceneEdit() ?: return
    // Identity token, so the finally block clears the marker only if a later attempt hasn't
    // replaced it.
    val attempt = Any()
    workspace.compareEditAttempt = attempt
    // Snapshots taken before the suspend point; any difference afterwards means the user moved on
    // and the edit is abandoned.
    val screen = workspace.screen
    val group = workspace.compareGroup
    val oldSources = workspace.compareSources
    val oldNavigation = workspace.navigationGeneration
    val openKey = workspace.openKey
    val oldGeneration = room.view.value.generation
    val old = group?.controller?.view?.value
    val arrangement = old?.let { editedArrangement(oldSources, next, it) }
    scope.launch {
        var committed = false
        try {
            // Presenters skip the claim; otherwise the claim must be accepted and then settle as
            // presenting.
            val ownsScene = room.view.value.role == WatchRole.PRESENTER ||
                (room.claim() && awaitClaim(room, oldGeneration))
            // Returning here still runs the outer finally, which cancels the ticket.
            if (
                !ownsScene ||
                room.view.value.generation != oldGeneration ||
                !room.view.value.presenting ||
                workspace.compareActionGeneration != action ||
                workspace.screen != screen ||
                workspace.compareGroup !== group ||
                workspace.compareSources != oldSources ||
                workspace.navigationGeneration != oldNavigation ||
                workspace.openKey !== openKey ||
                !current()
            ) return@launch
            workspace.beginOpen()
            workspace.compareEditArrangement = arrangement
            // The flag is raised only while apply runs and is reset even if apply throws.
            workspace.installingCompareEdit = true
            try {
                apply()
            } finally {
                workspace.installingCompareEdit = false
            }
            room.completeSceneEdit(
                ticket,
                next.mapNotNull(::sceneSelection),
                arrangement != null && screen == Screen.COMPARE,
                if (arrangement != null) arrangement.positionUs - (old?.positionUs ?: 0L) else 0L,
                workspace.openKey,
                arrangement?.positionUs,
            )
            // Kept so the completed edit can still be withdrawn later.
            workspace.cancelCompareEdit = { room.cancelSceneEdit(ticket) }
            committed = true
        } finally {
            if (!committed) room.cancelSceneEdit(ticket)
            if (workspace.compareEditAttempt === attempt) workspace.compareEditAttempt = null
        }
    }
}

/** Returns false when this client doesn't own a shared compare; otherwise handles back and returns true. */
fun sharedCompareBack(
    workspace: PlayerWorkspaceState,
    room: WatchRoom?,
    scope: CoroutineScope,
    open: (CompareSource, CuePosition?) -> Unit,
): Boolean {
    val shared = room?.view?.value?.owns == true
    if (!shared || workspace.screen != Screen.COMPARE) return false
    // Back is consumed but ignored while an edit is pending.
    if (workspace.compareEditAttempt != null) return true
    val group = workspace.compareGroup
    val focus = group?.controller?.view?.value?.focus ?: 0
    val source = workspace.compareSources.getOrNull(focus) ?: return true
    // Where the focused pane sat in its own media under the last carried-over arrangement.
    val localDestination = workspace.compareEditArrangement
        ?.let { it.positionUs + (it.offsetsUs.getOrNull(focus) ?: 0L) }
    val mapping = group?.controller?.mapping(focus)
    val camera = when (source) {
        is CompareSource.Run -> source.cameraId
        is CompareSource.Demo -> source.entry.cameraId
        is CompareSource.DemoRef -> source.ref.cameraId
        is CompareSource.Archived -> return true
    }
    // A cue is built only when the mapping has both a stream and a source timestamp.
    val mediaCue = mapping?.streamId?.let { stream ->
        mapping.sourcePtsUs?.let { CuePosition(camera, stream, it) }
    }
    submitCompareEdit(
        workspace,
        room,
        scope,
        listOf(source),
        apply = {
            open(source, mediaCue)
            if (mediaCue == null && localDestination != null) {
                workspace.playerCompare.backAtUs = localDestination
            }
        },
    )
    return true
}

/**
 * Waits for the claim to settle. If it doesn't settle within the first window, keeps waiting for it
 * to settle but still reports the claim as failed.
 */
private suspend fun awaitClaim(room: WatchRoom, generation: Long): Boolean {
    val settled = fun(v: WatchRoomView) = v.presenting || !v.claimPending || v.generation != generation || !v.owns
    // Settled means presenting, no claim pending, a new generation, or ownership lost.
    val view = withTimeoutOrNull(6_000L) { room.view.first { settled(it) } }
    if (view == null) {
        withTimeoutOrNull(CLAIM_SETTLE_MS) { room.view.first { settled(it) } }
    }
    // Only a claim that settled as presenting inside the first window counts as success.
    return view?.presenting == true
}

/** Pairs a shareable source's watch reference with its camera; null for local-only or archived sources. */
private fun sceneSelection(source: CompareSource): Pair<MediaRef, String>? {
    // Sources without a watch reference are left out of the shared scene.
    val ref = source.watchReference ?: return null
    return when (source) {
        is CompareSource.Run -> ref to source.cameraId
        is CompareSource.Demo -> ref to source.entry.cameraId
        is CompareSource.DemoRef -> ref to source.ref.cameraId
        is CompareSource.Archived -> null
    }
}
