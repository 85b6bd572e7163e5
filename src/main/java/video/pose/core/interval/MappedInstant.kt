/*
 * Time point within one boot, with a non-negative uncertainty in milliseconds.
 */
package video.pose.core.interval

data class MappedInstant(val bootId: String, val elapsedMs: Long, val uncertaintyMs: Long) {
    init {
        require(bootId.isNotBlank() && uncertaintyMs >= 0)
    }
}
