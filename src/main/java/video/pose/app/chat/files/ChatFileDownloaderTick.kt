package video.pose.app.chat.files

// Default progress tick: does nothing.

internal val chatFileDownloaderTick: suspend (Int, Int) -> Unit
    get() = { _, _ -> }
