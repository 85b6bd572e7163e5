package video.pose.app.album.threads

/** Where a queued video-thread operation stands; stored by [name] in `video_thread_ops_v1.status`. */
enum class ThreadOpStatus { DRAFT, PENDING, SENDING, FAILED, FROZEN, CONFLICT, DONE }
