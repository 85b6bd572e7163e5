/*
 * Reports the local compare group's load to a live watch room that is showing a compare scene this
 * client follows or presents. Each pass builds a load from the controller's view and its load
 * facts for the last 30 000 ms, offers it to the room, and stops once the gauge no longer reads
 * that load as loading.
 */
package video.pose.app.ui

import kotlinx.coroutines.delay

import video.pose.app.album.ReadyGauge
import video.pose.app.album.ReadyState
import video.pose.app.album.SceneMode
import video.pose.app.album.WatchPhase
import video.pose.app.album.WatchRoom
import video.pose.app.ui.album.CompareGroupView
import video.pose.app.ui.calls.compareLoadOf

internal suspend fun reportCompareLoad(room: WatchRoom?, compareGroupNow: CompareGroupView?) {
    val room = room ?: return
    val session = room.view.value
    val group = compareGroupNow ?: return
    if (session.phase != WatchPhase.LIVE || session.scene?.mode != SceneMode.COMPARE) return
    if (!session.following && !session.presenting) return
    var backoff = 500L
    var elapsed = 0L
    while (true) { // Report the local compare load while it is still loading, backing off from 500 ms up to 4 s, for at most 60 s.
        val v = group.controller.view.value
        val load = compareLoadOf(v.phase, v.buffering, group.controller.loadFacts(30_000L), v.speed)
        room.offerLoad(load, false)
        if (ReadyGauge.report(load, false).state != ReadyState.LOADING) break
        // The cap is checked before each delay, so at an elapsed time of 59 500 ms one more 4 s
        // wait still runs, and the last report comes at 63 500 ms.
        if (elapsed >= 60_000L) break
        delay(backoff); elapsed += backoff
        backoff = minOf(4_000L, backoff * 2) }
}
