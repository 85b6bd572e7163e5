package video.pose.app.control

/** The link whose coming up wakes the sync lanes ([KickCause.LinkUp]). */
enum class SyncLink { CAMERA, LOCAL, RTM }
