package video.pose.app.media.originals

// wall-clock time source for the engine
private object EngineClock : () -> Long { override fun invoke() = System.currentTimeMillis() }
