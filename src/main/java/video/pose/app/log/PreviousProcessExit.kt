/*
 * Holds the reason, age and foreground flag of a previous process exit.
 */
package video.pose.app.log

internal data class PreviousProcessExit(
    val reason: String,
    val age: String,
    val foreground: Boolean,
)
