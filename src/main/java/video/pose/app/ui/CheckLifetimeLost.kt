/*
 * Records each newly placed watch lifetime and tells the watch room its lifetime was lost only if
 * it moved and this device owns the room.
 */
package video.pose.app.ui

import androidx.compose.runtime.MutableState
import video.pose.app.album.WatchLifetime
import video.pose.app.album.WatchRoom
import video.pose.app.album.watchLifetimeMoved

/**
 * 每次重审都先记录新的一代；只有它确已移动，且当前恰由本机开场才退出。
 */
suspend fun checkLifetimeLost(placed: WatchLifetime, watchRoom: WatchRoom?, lifetimeSeen: MutableState<WatchLifetime>) {
    val lost = watchLifetimeMoved(lifetimeSeen.value, placed)
    // Stored before the room check, so the next call compares against this lifetime even when
    // there is no room.
    lifetimeSeen.value = placed
    val room = watchRoom ?: return
    if (lost && room.view.value.owns) room.lifetimeLost()
}
