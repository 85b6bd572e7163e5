package video.pose.app.ui.talk

/**
 * The audio device a call can be routed to.
 */
enum class TalkRouteDevice { BLUETOOTH, WIRED, SPEAKER, EARPIECE }
