package video.pose.app.chat

/** Delegates to [ChatNearby.scanLoop] under [ChatNearby.contained]. */
internal suspend fun ChatNearby.scanWorker(c: ChatNearby.Connection) =
    contained(c, "scan") { scanLoop(c) }
