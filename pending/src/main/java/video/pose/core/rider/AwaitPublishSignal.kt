/*
 * Suspends the caller until the core's publish signal delivers one value.
 */
package video.pose.core.rider

internal suspend fun awaitPublishSignal(core: RiderCore) {
    core.publishSignal.receive()
}
