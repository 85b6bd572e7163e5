package video.pose.app.calls

/** Coarse phase of a call session. */
enum class SessionPhase { STARTING, JOINING, CONNECTED, RECONNECTING, ENDED }
