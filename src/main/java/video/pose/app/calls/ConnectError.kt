package video.pose.app.calls

/**
 * A connection failure: what happened ([code]) and where ([stage]).
 */
data class ConnectError(val code: String, val stage: String)
