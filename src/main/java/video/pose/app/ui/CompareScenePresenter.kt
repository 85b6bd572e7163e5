package video.pose.app.ui

import kotlinx.coroutines.delay

import video.pose.app.album.SceneMode
import video.pose.app.album.WatchRoom
import video.pose.app.ui.album.CompareGroupView
import video.pose.app.ui.album.CompareSceneContract
import video.pose.app.ui.album.compare.ComparePhase

/**
 * Withdraws only a compare scene; any other presented scene is left in place when the group is
 * gone.
 */
internal suspend fun presentCompareScene(room: WatchRoom?, compareGroupNow: CompareGroupView?, compareSceneSkip: Array<String?>) {
    val room = room ?: return
    val group = compareGroupNow
    if (group == null) {
        // No compare group any more: withdraw a compare scene that is still being presented.
        if (room.view.value.presenting && room.view.value.scene?.mode == SceneMode.COMPARE) room.present(null)
        return }
    if (!room.view.value.presenting) return
    // compareSceneSkip[0] holds the last skip reason, so each reason is noted only once.
    // While the scene is skipped, retry with a doubling backoff (250 ms up to 2 s) for at most 15 s.
    var backoff = 250L
    var waited = 0L
    while (room.view.value.presenting) {
    val c = group.controller.view.value
    // The phase and decoder checks return without retrying, so a later call has to start the scene
    // again.
    if (c.phase != ComparePhase.READY || !group.decodersReady) return
    val sources = group.panes.map { it.source }
    // A pane item with no source withdraws the scene at once, with no retry.
    if (group.panes.any { p -> p.playable.items.any { it.source == null } }) {
    if (compareSceneSkip[0] != "no_source_timing") room.note("event=watch scene empty reason=no_source_timing panes=${sources.size}")
    compareSceneSkip[0] = "no_source_timing"
    room.present(null); return }
    // The pane mappings are read again on every attempt.
    val frozen = group.panes.indices.map { group.controller.mapping(it) }
    when (val r = CompareSceneContract.build(sources, c, frozen, room.serverNow(), group.currentPicture())) {
    is CompareSceneContract.Built.Scene -> { if (compareSceneSkip[0] != null) room.note("event=watch scene built panes=${sources.size} afterMs=$waited")
    compareSceneSkip[0] = null
    room.present(r.scene, group.openKey); return }
    is CompareSceneContract.Built.Skipped -> { if (compareSceneSkip[0] != r.reason) room.note("event=watch scene skipped reason=${r.reason} panes=${sources.size}")
    compareSceneSkip[0] = r.reason
    // These two reasons end the loop without retrying.
    if (r.reason == "local_only" || r.reason == "count") return
    // Waits run 250, 500, 1000, 2000, 2000… ms, so the last attempt comes at 15.75 s.
    if (waited >= 15_000L) return
    delay(backoff); waited += backoff; backoff = (backoff * 2).coerceAtMost(2_000L) } } }
}
