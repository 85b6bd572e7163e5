/*
 * Admission has three outcomes. `Unavailable` throws `IllegalArgumentException` unless its reason
 * passes `FailureToken.valid`.
 */
package video.pose.core.interval

sealed interface CameraExecutionAdmissionResult {
    data object Admitted : CameraExecutionAdmissionResult

    data object Warming : CameraExecutionAdmissionResult

    data class Unavailable(
        val reason: String,
    ) : CameraExecutionAdmissionResult {
        init {
            require(FailureToken.valid(reason)) { "an admission reason is a token" }
        }
    }
}
