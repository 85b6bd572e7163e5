package video.pose.app.rider

// Lookup that never finds a context for the given camera.
internal suspend fun nullPortsLookup(camera: String): Any? = null
