package video.pose.app.lab.clock

/** Returns a reason the lab cannot start right now, or null when it may. */
fun interface ClockLabGuard { fun busy(): String? }
