package video.pose.app.ui

import video.pose.app.album.SceneMode
import video.pose.app.album.WatchRoom
import video.pose.app.ui.album.CompareFollowerInput
import video.pose.app.ui.calls.applyCompareAtStart
import video.pose.app.ui.calls.CompareSyncHold
import video.pose.app.ui.calls.PlayerWorkspaceState

internal suspend fun followCompareScene(room: WatchRoom?, compareFollower: CompareFollowerInput?, followNonce: Long?, presentPlayer: PlayerWorkspaceState, liveExternalDirty: Boolean, compareAligning: Boolean, compareSyncHold: CompareSyncHold) {
    val room = room ?: return
    if (room.editingScene) return
    val follower = compareFollower ?: return
    val v = room.view.value
    val scene = v.scene ?: return
    // Only a follower, or a presenter holding an active sync, follows the scene.
    if (!v.following && !(v.presenting && v.sync.sync != null)) return
    if (scene.mode != SceneMode.COMPARE) return
    // Leave the player alone while a sync hold is active for the current epoch.
    if (v.sync.sync?.let { compareSyncHold.holding(it.epoch) } == true) return
    // A new nonce forces a follow; two nulls count as equal.
    val forceFollow = followNonce != presentPlayer.lastFollowNonce
    if (liveExternalDirty) { presentPlayer.watchFollowOffered = true; return }
    if (presentPlayer.compareDirty && !forceFollow) { // Local changes win unless a new follow was requested; only offer to follow.
        presentPlayer.watchFollowOffered = true
        // Even with local changes the sync's transport is applied, unless aligning.
        v.sync.sync?.let { if (!compareAligning) { follower.apply(scene, room.serverNow(), sync = it, transportOnly = true); applyCompareAtStart(room, follower, scene, it, true) } }; return }
    val identity = v.sync.sync
    // Nonce, picture and revision are recorded only when apply succeeds.
    if (follower.apply(scene, room.serverNow(), forceFollow, identity)) { presentPlayer.lastFollowNonce = followNonce
    presentPlayer.watchFollowOffered = false
    presentPlayer.compareAcceptedPicture = scene.view
    presentPlayer.compareAcceptedRev = listOf(v.id, v.presenterEpoch, v.contentEpoch, v.rev)
    if (forceFollow) presentPlayer.compareAdoptionNonce += 1 }
    // Runs whether or not the apply above succeeded.
    applyCompareAtStart(room, follower, scene, identity) }
