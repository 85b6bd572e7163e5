/*
 * Keeps a sorted set of holder names and passes apply a combined held flag with a reason string,
 * skipping the call when nothing has changed.
 */
package video.pose.app.camera

/** Aggregates capture holders into a single held state passed to [apply]. */
internal class CapturePower(
    private val actual: () -> Boolean? = { null },
    private val apply: (Boolean, String) -> Unit,
) {
    private val holders = sortedSetOf<String>()
    private var applied = false
    private var appliedReason = ""

    @Synchronized
    fun sync(
        holder: String,
        needed: () -> Boolean,
    ) {
        // If needed throws, the holder is counted as holding.
        val shouldHold = runCatching(needed).getOrDefault(true)
        if (shouldHold) {
            holders += holder
        } else {
            holders -= holder
        }
        val held = holders.isNotEmpty()
        val reason = if (held) holders.joinToString("+") else "idle"
        // For example, holders {"b","a"} give reason "a+b". An unchanged pair is skipped unless
        // actual returns a different non-null value. If apply throws, the recorded values stay as
        // they were, so the next sync tries again.
        if (held == applied && reason == appliedReason) {
            val real = runCatching(actual).getOrNull()
            if (real == null || real == held) {
                return
            }
        }
        runCatching { apply(held, reason) }.onSuccess {
            applied = held
            appliedReason = reason
        }
    }

    @get:Synchronized
    val held: Boolean get() = applied
}
