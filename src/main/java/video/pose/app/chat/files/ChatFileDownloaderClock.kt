package video.pose.app.chat.files

// Default clock: wall-clock time.

internal val chatFileDownloaderClock: () -> Long
    get() = System::currentTimeMillis
