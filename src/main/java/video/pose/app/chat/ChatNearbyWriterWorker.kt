package video.pose.app.chat

/** Delegates to [ChatNearby.writerLoop] under [ChatNearby.contained]. */
internal suspend fun ChatNearby.writerWorker(c: ChatNearby.Connection) = contained(c, "writer") { writerLoop(c) }
