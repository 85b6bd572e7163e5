package video.pose.app.ui.calls

/** Presenting options: share video, share screen, or stop. */
enum class PresentChoice { VIDEO, SCREEN, STOP }
