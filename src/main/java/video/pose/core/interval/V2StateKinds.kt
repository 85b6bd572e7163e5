/*
 * Names the kind strings that classify replicated state objects.
 */
package video.pose.core.interval

object V2StateKinds {
    const val CAMERA_STATE = "camera_state"
    const val RIDER_PLAN = "rider_plan"
    const val COMMAND_RESULT = "command_result"
    const val INTERVAL_EXECUTION = "interval_execution"
}
