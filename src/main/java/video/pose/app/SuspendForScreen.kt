/*
 * Asks BackgroundAvailability to suspend for a screen and hands the returned AutoCloseable to the
 * caller.
 */
package video.pose.app

import video.pose.app.camera.BackgroundAvailability

internal class SuspendForScreen(private val availability: BackgroundAvailability) : () -> AutoCloseable {
    override fun invoke(): AutoCloseable = availability.suspendForScreen()
}
