/*
 * Lists the ongoing-call notification actions that OngoingModel.of chooses from, based on mic and
 * sharing state.
 */
package video.pose.app.calls

enum class OngoingAction { RETURN, MUTE, UNMUTE, STOP_SHARE }
