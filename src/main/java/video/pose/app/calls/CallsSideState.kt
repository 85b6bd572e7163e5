/*
 * Immutable state that CallsSide publishes to the UI; the all-null default means no live call.
 */
package video.pose.app.calls

data class CallsSideState(val process: CallProcessSnapshot? = null, val roster: CallRoster? = null)
