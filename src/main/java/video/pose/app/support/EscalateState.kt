package video.pose.app.support

/**
 * Where the escalation is. [UNKNOWN] is for an outcome that could not be determined.
 */
enum class EscalateState { IDLE, DRAFTING, READY, SENDING, ACCEPTED, FAILED, UNKNOWN }
