/*
 * Function object that delegates each call to TalkPlayer.metronomeStep, returning whether pumping
 * continues.
 */
package video.pose.app.chat

internal class TalkPlayerMetronomeStep(
    private val receiver: TalkPlayer,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return (with(receiver) {
            metronomeStep()
        })
    }
}
