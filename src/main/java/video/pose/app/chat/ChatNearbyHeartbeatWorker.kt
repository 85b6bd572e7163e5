package video.pose.app.chat

/** Delegates to [ChatNearby.heartbeatLoop] under [ChatNearby.contained]. */
internal suspend fun ChatNearby.heartbeatWorker(c: ChatNearby.Connection) =
    contained(c, "heartbeat") { heartbeatLoop(c) }
