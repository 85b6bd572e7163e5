/*
 * Three retire reasons, each paired with its wire string.
 */
package video.pose.app.interval

/** `RetireReason` values with their wire names. */
enum class RetireReason(val wire: String) {
    OFFER_GONE("offer_gone"),
    PROOF_TOMBSTONED("proof_tombstoned"),
    EXPLICIT("explicit");

    companion object {
        /**
         * Null or unmatched text, such as "EXPLICIT", yields null, because matching is exact and
         * case-sensitive.
         */
        fun of(wire: String?): RetireReason? = entries.firstOrNull { it.wire == wire }
    }
}
