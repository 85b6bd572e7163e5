package video.pose.app.album

/** Wall-clock time source for watch timestamps, in Unix milliseconds. */
internal val watchClock: () -> Long = System::currentTimeMillis
