package video.pose.app.nearby.rangetest

import java.util.concurrent.ConcurrentHashMap

/**
 * Current test condition (marker meters and pocket state), kept as one volatile [Condition] so a
 * reader never sees a new position with an old pocket state. Every change bumps [Condition.generation].
 * [sample] numbers samples per carrier and (meters, pocket).
 */
class RangeConditionState {
    data class Condition(val generation: Long, val meters: Int, val pocket: Boolean)

    /**
     * Volatile lets current() read without locking and always see one whole Condition.
     */
    @Volatile private var condition = Condition(0, 0, false)
    private val counts = ConcurrentHashMap<String, Int>()

    val meters get() = condition.meters
    val pocket get() = condition.pocket
    fun current() = condition

    /**
     * Synchronized so two concurrent changes cannot both read one generation and lose an update.
     */
    @Synchronized fun marker(meters: Int) {
        condition = Condition(condition.generation + 1, meters, condition.pocket)
    }
    @Synchronized fun pocket(on: Boolean) {
        condition = Condition(condition.generation + 1, condition.meters, on)
    }

    /** Next 1-based sample id for (carrier, meters, pocket). */
    fun sample(carrier: String,
               at: Condition = condition): Int =
        counts.merge(key(carrier, at), 1) { a, b -> a + b } ?: 1

    /**
     * Pass the same Condition as to sample so both use one key.
     */
    fun samples(carrier: String, at: Condition = condition): Int =
        counts[key(carrier, at)] ?: 0

    /**
     * Generation is not in the key, so returning to an earlier position and pocket continues its
     * count.
     */
    private fun key(carrier: String, at: Condition) = "$carrier|${at.meters}|${at.pocket}"
}
