package video.pose.app.chat

/** Delegates to [ChatNearby.inventoryLoop] under [ChatNearby.contained]. */
internal suspend fun ChatNearby.inventoryWorker(c: ChatNearby.Connection) =
    contained(c, "inventory") { inventoryLoop(c) }
