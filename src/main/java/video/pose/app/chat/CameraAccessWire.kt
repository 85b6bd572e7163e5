package video.pose.app.chat

/** Camera access, wire form: [mode], the [allowed] entries, and the [revision] it was read at. */
data class CameraAccessWire(val mode: String, val allowed: List<String>, val revision: Long)
