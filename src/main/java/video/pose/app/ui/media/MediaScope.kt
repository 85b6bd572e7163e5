package video.pose.app.ui.media

// Scope of a media search.
internal enum class MediaScope { BOTH, CHANNEL, PUBLIC, ALL }
