/*
 * Names the Stage-E camera refusal codes, and ALL collects all five so a code can be checked
 * against the set.
 */
package video.pose.core.interval

/** The Stage-E camera refusal codes. */
object CameraRefusal {
    const val NOT_ARMED = "camera_not_armed"
    const val PERMISSION_REQUIRED = "camera_permission_required"
    const val MICROPHONE_REARM_REQUIRED = "microphone_rearm_required"
    const val SERVICE_LOST = "camera_service_lost"
    const val UNAVAILABLE = "camera_unavailable"
    val ALL = setOf(NOT_ARMED, PERMISSION_REQUIRED, MICROPHONE_REARM_REQUIRED, SERVICE_LOST, UNAVAILABLE)
}
