package video.pose.core.transfer

/** Permissive policy: serve originals, no throughput cap. */
object UnlimitedServePolicy : ServePolicy {
    /**
     * Null means no throughput cap, so originals are never throttled.
     */
    override fun originalBpsCap(): Long? = null
    override fun allowOriginals(): Boolean = true
}
