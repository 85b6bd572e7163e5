package video.pose.app.nearby.rangetest

import video.pose.core.util.toHex

/** Which beacon a run believes it is talking to.
 *
 * One run reads one device. The first admitted reply is adopted; a later answer from another
 * phone, or from the same name with a second run id, is refused.
 *
 * [onAdopt] is told the run id (as hex) and short id of the adopted beacon, once.
 */
class RangePeerPin(private val paired: Set<String> = emptySet(), private val onAdopt: (runId: String, name: String) -> Unit = { _, _ -> }) {
    @Volatile
    var adopted: Adopted? = null
        private set
    fun runId(): ByteArray = adopted?.runId ?: RangeWire.NO_RUN_ID

    /** `null` if this run talks to [reply]'s beacon; otherwise why it must stay silent. */
    fun admit(reply: RangeWire.Hello): String? {
        RangeWire.verifyBeacon(reply)?.let { return it }
        if (reply.shortId in paired) return "paired phone"
        if (reply.runId.contentEquals(RangeWire.NO_RUN_ID)) return "beacon sent no run id"
        val isNew = synchronized(this) {
            val adopted = adopted
            // Once adopted, a reply from another short id or with another run id is refused.
            when {
                adopted != null && adopted.shortId != reply.shortId -> return "peer mismatch"
                adopted != null && !adopted.runId.contentEquals(reply.runId) -> return "run id mismatch"
                adopted != null -> false
                else -> { this.adopted = Adopted(reply.runId.copyOf(), reply.shortId); true }
            }
        }
        if (isNew) onAdopt(reply.runId.toHex(), reply.shortId)
        return null
    }

    class Adopted(val runId: ByteArray, val shortId: String)
}
