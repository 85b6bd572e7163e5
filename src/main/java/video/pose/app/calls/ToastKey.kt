/*
 * Closed set of nine toast message keys for link, recording, capacity and call-end events.
 */
package video.pose.app.calls

enum class ToastKey { LINK_INVALID, BLOCKED_RECORDING, REMOTE_REC_LEFT, FULL, ENDED, MOVED_ELSEWHERE, FAILED, REC_STARTED, REC_STOPPED }
