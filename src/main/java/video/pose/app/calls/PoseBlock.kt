package video.pose.app.calls

/**
 * Why pose holds the capture source: a recording in progress, or pose being armed.
 */
enum class PoseBlock { RECORDING, ARMED }
