package video.pose.app.ui.calls

import video.pose.app.album.SceneMode
import video.pose.app.album.WatchPhase
import video.pose.app.album.WatchRoom
import video.pose.app.album.WatchSync
import video.pose.app.ui.album.compare.CompareGroupController

/**
 * Sends compare-mode group gestures to the watch room as [WatchRoom.SyncOp]s.
 */
object CompareSync {
    /** Hold duration in milliseconds. */
    const val HOLD_MS = 3_000L

    /** A group gesture as its room sync op. */
    fun op(g: CompareGroupController.Gesture): WatchRoom.SyncOp = when (g) {
        is CompareGroupController.Gesture.Play -> WatchRoom.SyncOp.Play(g.positionUs, g.speed)
        is CompareGroupController.Gesture.Pause -> WatchRoom.SyncOp.Pause(g.positionUs)
        is CompareGroupController.Gesture.Seek -> WatchRoom.SyncOp.Seek(g.positionUs, g.speed)
        is CompareGroupController.Gesture.Speed -> WatchRoom.SyncOp.Speed(g.speed, g.positionUs)
    }

    /**
     * A play op whose sync wants playback but is not [WatchSync.playingAt]
     * [nowServerMs] is turned into a pause at the same position; any other
     * op is returned unchanged.
     */
    fun cancelHeld(
        op: WatchRoom.SyncOp,
        sync: WatchSync,
        nowServerMs: Long,
    ): WatchRoom.SyncOp = if (
        op is WatchRoom.SyncOp.Play && sync.desiredPlaying && !sync.playingAt(nowServerMs)
    ) WatchRoom.SyncOp.Pause(op.positionUs) else op

    /**
     * Takes the hold for the sync's epoch and sends the gesture's op when
     * the room has a sync and is live in compare mode.
     * Returns whether the gesture was sent; false means keep it local.
     */
    fun send(room: WatchRoom, hold: CompareSyncHold, g: CompareGroupController.Gesture): Boolean {
        // The view is read once, so the sync, phase and scene checks all see the same snapshot.
        val v = room.view.value
        // Without a sync the gesture is not sent, and the caller keeps it local.
        val sync = v.sync.sync ?: return false
        // Only live compare scenes share gestures; a null scene fails the mode check.
        if (v.phase != WatchPhase.LIVE || v.scene?.mode != SceneMode.COMPARE) return false
        // The hold is keyed to the current sync's epoch and is taken before the op is sent.
        hold.hold(sync.epoch)
        // A play that the sync is not playing at the current server time goes out as a pause at
        // the same position.
        room.syncOp(cancelHeld(op(g), sync, room.serverNow()))
        return true
    }
}
