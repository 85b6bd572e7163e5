package video.pose.app.album.threads

/** What a queued video-thread operation does; stored by [name] in `video_thread_ops_v1.type`. */
enum class ThreadOpType { DRAFT, MARK_META, VOICEOVER_META, PATCH, DELETE, READ_ALL }
