package video.pose.app.ui.talk

/** The link a peer is reached over. */
enum class PeerRoute { WIFI_AWARE, BLUETOOTH, LAN, INTERNET }
