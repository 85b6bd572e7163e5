/*
 * Exposes the graph's voiceover capture admission check as a Boolean function.
 */
package video.pose.app

internal class VoiceoverAdmittedProvider(
    private val graph: AppGraph,
) : () -> Boolean {
    override fun invoke(): Boolean = graph.voiceoverCaptureAdmitted()
}
