package video.pose.app.ui

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

import video.pose.app.rider.DelayDriver
import video.pose.app.rider.RiderReplay

// Resumes or pauses the driver with the awake flow and notifies it of every replay view change.
internal suspend fun watchDelayView(
    replay: RiderReplay,
    awake: Flow<Boolean>,
    driver: DelayDriver,
): Unit = coroutineScope {
    // A child coroutine, so both flows are collected concurrently.
    launch { awake.collect { isAwake -> if (isAwake) driver.resume() else driver.pause() } }
    // coroutineScope returns only after both collections end, or on cancellation.
    replay.view.collect { driver.changed() }
}
