package video.pose.app.camera

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Observable record of the current foreground-service promotion and of the
 * last promotion failure. Each promotion arc is identified by a generation;
 * calls for a generation other than the current one leave the current
 * promotion alone.
 */
class ForegroundPromotionRegistry {

    /** Delivered to listeners on promotion, failure and demotion. */
    sealed interface Event {
        data class Promoted(val promotion: ForegroundPromotion) : Event
        data class Failed(val generation: Long, val reason: String, val lost: ForegroundPromotion?) : Event
        data class Demoted(val promotion: ForegroundPromotion, val reason: String) : Event
    }

    private val lock = Any()
    private val listeners = CopyOnWriteArrayList<(Event) -> Unit>()
    private var generations: Long = 0
    private var current: ForegroundPromotion? = null
    private var failure: String? = null
    private var highestPromoted: Long = 0

    /** Starts a new generation and returns it. */
    fun newInstance(): Long = synchronized(lock) {
        // The first generation is 1. Before any promotion the stale check compares against 0,
        // so any issued generation passes.
        generations += 1
        generations
    }

    fun current(): ForegroundPromotion? = synchronized(lock) { current }

    fun lastFailure(): String? = synchronized(lock) { failure }

    fun promoted(
        generation: Long,
        camera: Boolean,
        microphone: Boolean,
        nowMs: Long,
        connectedDevice: Boolean = false,
        mediaProjection: Boolean = false,
    ) {
        val promotion = synchronized(lock) {
            // The early return leaves the whole function, so a superseded generation updates
            // nothing and emits no event. An equal or newer generation replaces the current
            // promotion.
            if (generation < highestPromoted) return // arc already superseded
            // Re-promoting within the same generation keeps the original promotedAtMs, for example
            // when the service types change. A new generation restarts the clock.
            val since = if (current?.generation == generation) current!!.promotedAtMs else nowMs
            ForegroundPromotion(generation, camera, microphone, since, connectedDevice, mediaProjection)
                .also { current = it; failure = null; highestPromoted = generation }
        }
        emit(Event.Promoted(promotion))
    }

    fun failed(generation: Long, reason: String) {
        val lost = synchronized(lock) {
            // The failure reason is recorded even for a stale generation, so lastFailure reports
            // it. A later promotion clears it.
            failure = reason
            // Only the tick that started the current arc may tear it down —
            // a lost or late tick of an already-replaced arc must not erase
            // the newer arc's claims.
            val pending = current
            if (pending?.generation == generation) {
                current = null
                pending
            } else {
                null
            }
        }
        // Failed is always emitted. lost is null when the generation no longer owned the current
        // promotion.
        emit(Event.Failed(generation, reason, lost))
    }

    /** Drops the current promotion if it belongs to [generation]; listeners
     *  are notified only when one was dropped. */
    fun demoted(generation: Long, reason: String) {
        val promotion = synchronized(lock) {
            current?.takeIf { it.generation == generation }?.also { current = null }
        } ?: return
        emit(Event.Demoted(promotion, reason))
    }

    fun addListener(listener: (Event) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (Event) -> Unit) {
        listeners.remove(listener)
    }

    // Listeners run on the caller's thread, outside the lock.
    private fun emit(event: Event) {
        // CopyOnWriteArrayList iterates a snapshot, so a listener may add or remove listeners
        // during delivery.
        listeners.forEach { it(event) }
    }

    companion object {
        /** Shared instance for the whole process. */
        val process = ForegroundPromotionRegistry()
    }
}
