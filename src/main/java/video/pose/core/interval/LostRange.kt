/*
 * Serializable record of a lost sequence span, validated when constructed.
 */
package video.pose.core.interval

import kotlinx.serialization.Serializable

@Serializable
data class LostRange(
    val trackId: Int,
    val fromSeq: Long,
    val toSeq: Long,
    val reason: String,
) {
    init {
        require(trackId in 1..2)
        // Equal bounds pass: 5 to 5 is valid, 6 to 5 throws.
        require(fromSeq >= 1 && toSeq >= fromSeq)
        require(REASON.matches(reason))
    }
    private companion object { val REASON = Regex("[a-z0-9_]{1,24}") }
}
