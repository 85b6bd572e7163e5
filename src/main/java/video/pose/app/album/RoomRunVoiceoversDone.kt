/*
 * A suspending no-argument callback that returns at once and does nothing.
 */
package video.pose.app.album

internal class RoomRunVoiceoversDone : suspend () -> Unit {
    override suspend fun invoke() {
    }
}
