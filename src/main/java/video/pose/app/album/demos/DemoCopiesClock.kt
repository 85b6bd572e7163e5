package video.pose.app.album.demos

/** Wall-clock time in epoch milliseconds. */
internal val demoCopiesClock: () -> Long = System::currentTimeMillis
