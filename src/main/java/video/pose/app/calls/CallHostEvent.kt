/*
 * Because this is a sealed interface, a when over these reports can cover every case without an
 * else branch; all six carry a generation.
 */
package video.pose.app.calls

/** Events the engine reports upward, each tagged with its generation. */
sealed interface CallHostEvent {
    data class Request(val generation: Long, val request: CallRequest) : CallHostEvent
    data class Preempted(val generation: Long, val callId: String?, val kind: PoseRequestKind) : CallHostEvent
    data class CaptureRefused(val generation: Long, val capability: Capability, val block: PoseBlock?) : CallHostEvent
    data class ProcessDied(val generation: Long, val callId: String?) : CallHostEvent

    data class ScreenWanted(val generation: Long) : CallHostEvent
    /**
     * The only event that also carries a revision, the same kind of number the host's screen
     * methods take.
     */
    data class ScreenEnded(val generation: Long, val revision: Long, val note: String) : CallHostEvent
}
