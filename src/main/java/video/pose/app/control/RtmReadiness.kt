/*
 * Lists the six readiness states an RtmConnectionState can carry.
 */
package video.pose.app.control

enum class RtmReadiness { UNAVAILABLE, AUTH_FAILED, CONNECTING, CONNECTED, FAILED, CLOSED }
