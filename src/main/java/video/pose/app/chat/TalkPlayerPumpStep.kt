/*
 * Function object that delegates each call to TalkPlayer.pumpStep, returning its result.
 */
package video.pose.app.chat

internal class TalkPlayerPumpStep(
    private val receiver: TalkPlayer,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return (with(receiver) { pumpStep() })
    }
}
