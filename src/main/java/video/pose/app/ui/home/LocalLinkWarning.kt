package video.pose.app.ui.home

/** Why this phone's local link may not work: Bluetooth is off or its permission is missing. */
enum class LocalLinkWarning { BLUETOOTH_OFF, PERMISSION_MISSING }
