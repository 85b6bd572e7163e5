package video.pose.app.ui.calls

import kotlinx.coroutines.delay
import video.pose.app.album.SyncPhase
import video.pose.app.album.WatchRoom
import video.pose.app.album.WatchScene
import video.pose.app.album.WatchSync
import video.pose.app.ui.album.CompareFollowerInput

/**
 * Applies [scene] to the follower [input] at a scheduled sync's start time. Only a SCHEDULED sync with a
 * start time still in the future is waited for; after the wait the scene is applied only if the room's
 * current sync still carries the same epoch. [transportOnly] is passed through to the follower input.
 */
internal suspend fun applyCompareAtStart(
    room: WatchRoom,
    input: CompareFollowerInput,
    scene: WatchScene,
    sync: WatchSync?,
    transportOnly: Boolean = false,
) {
    if (sync == null || sync.phase != SyncPhase.SCHEDULED) return
    // A sync without a start time returns here; the wait is measured against room.serverNow(), not
    // the local clock.
    val wait = (sync.startAtMs ?: return) - room.serverNow()
    // A start time already reached applies nothing.
    if (wait <= 0L) return
    delay(wait)
    val now = room.view.value.sync.sync ?: return
    // The sync may be replaced or cleared during the delay, and a different epoch means this scene
    // belongs to a superseded schedule.
    if (now.epoch != sync.epoch) return
    input.apply(scene, serverNowMs = room.serverNow(), sync = now, transportOnly = transportOnly)
}
