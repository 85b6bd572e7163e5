package video.pose.app.media.proof

/**
 * Fixed-capacity ring of scratch slots: slot states and the publish/reclaim protocol.
 *
 * States: FREE → WRITING → (publish) PUBLISHED. PUBLISHED → FREE reclamation happens only
 * inside [publish], where it retires the previous head together with the new publication,
 * or after a pinned head is unpinned.
 */
class SpikeRing(val size: Int = 3) {

    /**
     * With the default size of 3, a writing slot, a published head and a pinned slot can all exist
     * at once.
     */
    enum class Slot { FREE, WRITING, PUBLISHED, OUTPUT_PINNED, QUARANTINED }

    private val slots = Array(size) { Slot.FREE }

    @Synchronized fun acquireWrite(): Int? {
        val id = slots.indexOf(Slot.FREE)
        // No FREE slot, so the caller gets no slot for this frame. Quarantined slots never return,
        // so capacity shrinks for good.
        if (id < 0) return null
        slots[id] = Slot.WRITING
        return id
    }

    @Synchronized fun publish(id: Int) {
        check(slots[id] == Slot.WRITING) { "publish of a slot that is ${slots[id]}" }
        // Retire the previous head in the same transition.
        for (i in slots.indices) if (slots[i] == Slot.PUBLISHED) slots[i] = Slot.FREE
        slots[id] = Slot.PUBLISHED
    }

    /** Takes a writing or pinned slot out of use for good. */
    @Synchronized fun quarantine(id: Int) {
        check(slots[id] == Slot.WRITING || slots[id] == Slot.OUTPUT_PINNED) {
            "quarantine of a slot that is ${slots[id]}"
        }
        slots[id] = Slot.QUARANTINED
    }

    /** The output consumer pins the current head. Returns the pinned id (or null iff nothing
     *  is published). */
    @Synchronized fun pin(): Int? {
        val id = slots.indexOf(Slot.PUBLISHED)
        if (id < 0) return null
        slots[id] = Slot.OUTPUT_PINNED   // never re-entered by publish until unpinned
        return id
    }

    @Synchronized fun unpin(id: Int) {
        check(slots[id] == Slot.OUTPUT_PINNED) { "unpin of a slot that is ${slots[id]}" }
        // Goes straight to FREE, not back to PUBLISHED, so pin returns null until the next
        // publish.
        slots[id] = Slot.FREE
    }

    /** Copy of the current slot states. */
    @Synchronized fun snapshot(): List<Slot> = slots.toList()
}
