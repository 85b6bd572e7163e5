package video.pose.core.command

/**
 * Next poll delay in ms: live rate while capturing or shortly after activity, at least the
 * linked rate while a realtime link is up, otherwise doubling from [previousMs] up to the idle rate.
 */
fun controlPollInterval(
    now: Long,
    lastActivityAt: Long,
    captureActive: Boolean,
    previousMs: Long,
    linked: Boolean = false,
    config: ControlPlane.Config = ControlPlane.Config(),
): Long {
    if (captureActive) return config.livePollMs
    if (linked) return maxOf(config.linkedPollMs, config.livePollMs)
    // Zero lastActivityAt means no activity was recorded, so it never counts as recent.
    val fast = lastActivityAt != 0L && now - lastActivityAt <= config.activityWindowMs
    if (fast) return config.livePollMs
    val next = if (previousMs <= 0L) config.livePollMs else 2 * previousMs
    // Clamped to live..idle; with idle at 30000, a previous 20000 gives 30000, not 40000.
    return minOf(maxOf(next, config.livePollMs), config.idlePollMs)
}
