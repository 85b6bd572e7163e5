package video.pose.core.rider

// No-op handler: the published internet state needs no further action here.
internal suspend fun onInternetWantsPublished(value: String) {}
