/*
 * Tracks microphone ownership in one atomic state word that is updated with lock-free
 * compare-and-set loops, so concurrent callers never block. A caller reserves through tryReserve,
 * gets a generation number, and later passes that number to released or quarantine. A quarantined
 * owner keeps the microphone counted as owned. Each ownership change increments the changes
 * counter, while closeForPriority only advances an epoch without notifying anyone.
 */
package video.pose.app.media

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Coordinates microphone ownership between priority capture and optional audio.
 * Each successful reservation gets a fresh generation; [changes] ticks whenever ownership changes.
 */
class OptionalMicrophone {
    /**
     * Immutable snapshot, so the epoch, owner and quarantine flag are replaced together by a
     * single compare-and-set.
     */
    private data class Word(
        val priorityEpoch: Long,
        val owner: Long?,
        val quarantined: Boolean,
    )

    private val word = AtomicReference(Word(0, null, false))
    private val generations = AtomicLong()
    private val revision = MutableStateFlow(0L)
    val changes: StateFlow<Long> = revision

    /**
     * Retries until the increment lands, so concurrent changes are never lost from the counter.
     */
    private fun changed() {
        while (true) {
            val value = revision.value
            if (revision.compareAndSet(value, value + 1)) break
        }
    }

    val owned: Boolean get() = word.get().let { it.owner != null || it.quarantined }
    val quarantined: Boolean get() = word.get().quarantined

    fun closeForPriority() {
        while (true) {
            val current = word.get()
            if (word.compareAndSet(current, current.copy(priorityEpoch = current.priorityEpoch + 1))) return
        }
    }

    fun tryReserve(admitted: () -> Boolean): Long? {
        val current = word.get()
        // An admission check that throws counts as a refusal.
        if (current.owner != null || current.quarantined || !runCatching(admitted).getOrDefault(false)) return null
        val generation = generations.incrementAndGet()
        // Only one attempt is made: if another thread changed the word since the read, this
        // returns null and the drawn generation is skipped. For example, generation 1 is lost and
        // generation 2 goes to the next successful reserve.
        return if (word.compareAndSet(current, current.copy(owner = generation))) {
            changed()
            generation
        } else null
    }

    fun released(generation: Long) {
        while (true) {
            val current = word.get()
            // Stale generations are ignored, and so is a quarantined owner, so release cannot free
            // a quarantined microphone.
            if (current.owner != generation || current.quarantined) return
            if (word.compareAndSet(current, current.copy(owner = null))) {
                changed()
                return
            }
        }
    }

    fun quarantine(generation: Long) {
        while (true) {
            val current = word.get()
            // The owner is kept while quarantined, and nothing here ever clears the flag.
            if (current.owner != generation) return
            if (word.compareAndSet(current, current.copy(quarantined = true))) {
                changed()
                return
            }
        }
    }
}
