package video.pose.app.album.threads

/** What the thread registry knows about opening a video's thread: nothing yet, gone, or unavailable. */
enum class ThreadOpenState { UNKNOWN, GONE, UNAVAILABLE }
