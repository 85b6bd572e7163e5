/*
 * Capture states running from unpaired through arming, recording and finalizing to sync readiness
 * or session end.
 */
package video.pose.core.model

enum class CaptureState {
    UNPAIRED,
    PAIRED_IDLE,
    SESSION_READY,
    ARMED,
    STARTING_RECORDING,
    RECORDING,
    FINALIZING,
    GENERATING_PROXY,
    READY_TO_SYNC,
    LOW_STORAGE,
    ERROR_RECOVERABLE,
    SESSION_ENDED,
}
