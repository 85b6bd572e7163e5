package video.pose.core.capture

/** A new state together with the effects that go with it. */
data class Transition(val state: CaptureMachineState, val effects: List<CaptureEffect>)
