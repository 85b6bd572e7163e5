package video.pose.app.camera

/**
 * Tracks whether capture may run: the window's visibility, the armed foreground-promotion
 * lifetime, and a pending fence flag.
 */
class CaptureEligibility(private val registry: ForegroundPromotionRegistry) {
    /**
     * Volatile so reads from other threads see the latest write; updates take no lock.
     */
    @Volatile
    var visible: Boolean = false
        private set
    @Volatile
    private var armed: Armed? = null
    @Volatile
    var fencePending: Boolean = false
        internal set

    fun visible(value: Boolean) { visible = value }

    /**
     * The armed lifetime — valid only while the armed generation still matches the live
     * registry promotion's and that promotion has the camera.
     */
    fun armedLifetime(): Armed? {
        val lifetime = armed ?: return null
        // No live promotion means no lifetime, even while armed is set.
        val live = registry.current() ?: return null
        // Stale when the live generation differs or it lacks the camera; armed itself is not
        // cleared.
        return lifetime.takeIf { live.generation == it.generation && live.camera }
    }

    /** The last armed generation, or null. */
    fun armedGeneration(): Long? = armed?.generation

    /** The current registry promotion, if the arm is still live. */
    fun armedPromotion(): ForegroundPromotion? = armedLifetime()?.let { registry.current() }

    /** Eligible while visible or while the armed promotion is live. */
    val eligible: Boolean
        get() = visible || armedLifetime() != null

    /** Promotion may be requested only while visible. */
    val mayRequestPromotion: Boolean
        get() = visible

    /** Audio is eligible while visible or while the live armed promotion includes the microphone. */
    val audioEligible: Boolean
        get() = visible || armedPromotion()?.microphone == true

    internal fun arm(lifetime: Armed) { armed = lifetime }
    /**
     * Returns the prior lifetime, or null if none was armed, then clears it.
     */
    internal fun disarm(): Armed? = armed.also { armed = null }

    /** An armed lifetime: the promotion generation and its start time. */
    data class Armed(val generation: Long, val sinceElapsedMs: Long)
}
