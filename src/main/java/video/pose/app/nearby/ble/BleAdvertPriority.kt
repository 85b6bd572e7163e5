package video.pose.app.nearby.ble

/**
 * Advertising priority between the control plane and Chat. One shared
 * instance, updated by the control plane and read by Chat's advertise loop.
 *
 * Chat advertising yields:
 *  - to anything just asked for that hasn't settled yet (pending, bounded by
 *    [PENDING_STALE_MS] so a vanished intent can't starve Chat forever);
 *  - while recording is in progress or the range beacon is on;
 *  - for [HOLDOFF_MS] after any control-plane BLE event;
 *  - while the control plane's own adverts are being refused
 *    (ADVERTISE_FAILED_TOO_MANY);
 *  - while Chat itself is backing off after [chatTooMany]: the backoff starts
 *    at [BACKOFF_MIN_MS] and doubles up to [BACKOFF_MAX_MS].
 */
class BleAdvertPriority(
    private val nowMs: () -> Long = System::currentTimeMillis,
) {
    /**
     * Invoked OUTSIDE [lock] when control starts an advert attempt, and when
     * control settles with a TOO_MANY refusal, so Chat can give up its advert
     * slot. Failures thrown by the callback are swallowed.
     */
    @Volatile var chatYield: (() -> Unit)? = null

    private val lock = Any()
    /**
     * Counts controlStarting calls not yet settled. controlSettled floors it at 0, so an extra
     * settle cannot make it negative.
     */
    private var pending = 0
    /**
     * Every controlStarting resets this, so the staleness window runs from the newest intent, not
     * the oldest.
     */
    private var pendingSinceMs = 0L
    private var recording = false
    private var beaconOn = false
    // Far in the past, so a fresh instance starts outside the holdoff window;
    // halved so `now - lastControlEventMs` cannot overflow.
    private var lastControlEventMs = Long.MIN_VALUE / 2
    /**
     * Only a successful settle clears this. controlStopped leaves it set, so Chat stays blocked
     * after teardown until control succeeds.
     */
    private var controlRefused = false
    private var chatBackoffMs = 0L
    private var chatBackoffUntilMs = 0L

    /**
     * Report that control-plane intent to advertise exists. Optionally report
     * that the recorder is starting (recording = true) or stopping
     * (recording = false), or that the beacon is being turned on/off
     * (beaconOn = true/false). Bumps the pending count and the holdoff, then
     * invokes [chatYield] outside [lock]. Does NOT touch Chat's own backoff.
     */
    fun controlStarting(recording: Boolean? = null, beacon: Boolean? = null) {
        synchronized(lock) {
            pending += 1
            pendingSinceMs = nowMs()
            lastControlEventMs = pendingSinceMs
            recording?.let { this.recording = it }
            beacon?.let { beaconOn = it }
        }
        // Control has slot priority over Chat: ask Chat to yield right away.
        runCatching { chatYield?.invoke() }
    }

    /** Report that a previously-[controlStarting] intent settled (connected,
     *  failed, or timed out) — decrements the pending count floored at 0.
     *  [success] clears [controlRefused]; [tooMany] = control's own advert
     *  hit ADVERTISE_FAILED_TOO_MANY, which sets [controlRefused] and invokes
     *  [chatYield] outside [lock]. Also bumps [lastControlEventMs], starting
     *  a fresh [HOLDOFF_MS] window. */
    fun controlSettled(success: Boolean, tooMany: Boolean = false) {
        val yieldNow: Boolean
        synchronized(lock) {
            if (pending > 0) pending -= 1
            lastControlEventMs = nowMs()
            if (success) controlRefused = false
            // Applied after the success check, so if both flags are true the refusal wins.
            if (tooMany) controlRefused = true
            // Captured under the lock so the callback can run after the lock is released.
            yieldNow = tooMany
        }
        if (yieldNow) {
            runCatching { chatYield?.invoke() }
        }
    }

    /** Reset all control-plane state to idle (no pending intent, not
     *  recording, beacon off) — e.g. on control-plane teardown. Does NOT
     *  touch Chat's own backoff or [controlRefused]. */
    fun controlStopped() {
        synchronized(lock) {
            pending = 0
            recording = false
            beaconOn = false
            // A stop is still a control-plane BLE event: keep Chat held off
            // for the holdoff window.
            lastControlEventMs = nowMs()
        }
    }

    /** Report that control turned the range beacon off; starts a holdoff. */
    fun controlBeaconOff() {
        synchronized(lock) {
            beaconOn = false
            lastControlEventMs = nowMs()
        }
    }

    /** Chat's own advert attempt was refused with TOO_MANY: back off,
     *  starting at [BACKOFF_MIN_MS] and doubling up to [BACKOFF_MAX_MS]. */
    fun chatTooMany() {
        synchronized(lock) {
            // Consecutive refusals give 60 s, 120 s, 240 s, 480 s, 960 s, then 1 800 s, because 1
            // 920 s is capped.
            chatBackoffMs = if (chatBackoffMs == 0L) BACKOFF_MIN_MS
            else (chatBackoffMs * 2).coerceAtMost(BACKOFF_MAX_MS)
            // The deadline counts from this refusal, so a refusal during an earlier backoff
            // replaces that deadline.
            chatBackoffUntilMs = nowMs() + chatBackoffMs
        }
    }

    /** Chat advertising started successfully; clears Chat's backoff. */
    fun chatStarted() {
        synchronized(lock) {
            chatBackoffMs = 0L
            // A zero deadline lets any current time pass the backoff check.
            chatBackoffUntilMs = 0L
        }
    }

    /**
     * Evaluate the yield rules above, with no side effects. Pending control
     * intent only blocks Chat while it is fresh; an unsettled request ages
     * out after [PENDING_STALE_MS] instead of pinning Chat's slot
     * indefinitely.
     */
    fun chatMayAdvertise(): Boolean {
        synchronized(lock) {
            val now = nowMs()
            // Stale intents still count in pending; they just stop blocking. With intent at t=0,
            // Chat is unblocked from t=30 000 unless another controlStarting refreshes the
            // timestamp.
            val freshPending = pending > 0 && now - pendingSinceMs < PENDING_STALE_MS
            return !freshPending &&
                !recording &&
                !beaconOn &&
                !controlRefused &&
                now - lastControlEventMs >= HOLDOFF_MS &&
                now >= chatBackoffUntilMs
        }
    }

    companion object {
        /** Chat holds off this long after any control-plane BLE event. */
        const val HOLDOFF_MS = 10_000L
        /** How long a pending control intent may hold Chat off. */
        const val PENDING_STALE_MS = 30_000L
        /** Chat TOO_MANY backoff floor — held until [chatStarted] clears it;
         *  doubles up to [BACKOFF_MAX_MS]. */
        const val BACKOFF_MIN_MS = 60_000L
        /**
         * Thirty minutes.
         */
        const val BACKOFF_MAX_MS = 1_800_000L

        /** One process-wide instance. */
        val shared = BleAdvertPriority()
    }
}
