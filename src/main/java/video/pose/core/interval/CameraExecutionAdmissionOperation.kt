/*
 * Names the two camera execution operations admission distinguishes: starting and joining.
 */
package video.pose.core.interval

enum class CameraExecutionAdmissionOperation {
    START,
    JOIN,
}
