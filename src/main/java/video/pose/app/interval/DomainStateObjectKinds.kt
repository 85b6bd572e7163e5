/*
 * Names the four domain state object kinds as string constants.
 */
package video.pose.app.interval

object DomainStateObjectKinds {
    const val COMMAND_RESULT = "command_result"
    const val INTERVAL_EXECUTION = "interval_execution"
    const val RIDER_PLAN = "rider_plan"
    const val CAMERA_STATE = "camera_state"

    /**
     * Lists every kind in alphabetical order of its value; a new constant must be added here too.
     */
    val ordered = listOf(
        CAMERA_STATE,
        COMMAND_RESULT,
        INTERVAL_EXECUTION,
        RIDER_PLAN,
    )
}
