/*
 * Bundles the camera state with maps of intervals, commands, session owners, previews and
 * admission epochs, each empty unless given.
 */
package video.pose.core.interval

data class CameraSnapshot(
    val state: CameraState,
    val intervals: Map<RunKey, IntervalExecution> = emptyMap(),
    val commands: Map<IntervalCommandKey, CommandRecord> = emptyMap(),
    val sessionOwners: Map<String, String> = emptyMap(),
    val previews: Map<PreviewKey, PreviewLease> = emptyMap(),
    val admissionEpochs: Map<RunKey, Long> = emptyMap(),
)
