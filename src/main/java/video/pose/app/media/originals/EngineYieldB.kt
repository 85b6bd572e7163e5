package video.pose.app.media.originals

// yields through the mount's yieldToControl hook
private suspend fun OriginalsMount.engineYieldB() { yieldToControl() }
