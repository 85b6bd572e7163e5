package video.pose.app.album

internal enum class CopyProgress { NONE, FETCHING, DONE, FAILED }
