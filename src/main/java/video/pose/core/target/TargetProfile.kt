/*
 * Holds a serializable target profile of identifiers, a hash, three boxes and two clothing
 * histograms, and rejects invalid field values at construction. The companion's regex, defaults
 * and label check feed the init block.
 */
package video.pose.core.target

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

@Serializable
data class TargetProfile(
    val profileId: String,
    val version: Long,
    val ownerDeviceId: String,
    val imageSha256: String,
    val personBox: NormalizedBox,
    val upperBox: NormalizedBox,
    val lowerBox: NormalizedBox,
    val upper: ClothingHistogram,
    val lower: ClothingHistogram,
    val algorithmVersion: Int = DEFAULT_ALGORITHM_VERSION,
    // User-defined text; left out of the encoded form while it is still the default.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val label: String = DEFAULT_LABEL,
) {
    /**
     * Each failing require throws IllegalArgumentException, and the checks run in the order
     * written.
     */
    init {
        require(profileId.isNotBlank()) { "a target profile needs a profileId" }
        require(version >= 1) { "a target profile version starts at 1" }
        require(ownerDeviceId.isNotBlank()) { "a target profile needs its owner device" }
        // matches needs the whole string to fit, so uppercase hex or 63 characters fail.
        require(SHA256.matches(imageSha256)) { "imageSha256 must be 64 lowercase hex characters" }
        require(algorithmVersion >= 1) { "an algorithm version starts at 1" }
        require(validLabel(label)) { "a target label is 1..80 characters" }
    }

    companion object {
        private val SHA256 = Regex("[0-9a-f]{64}")
        const val DEFAULT_ALGORITHM_VERSION = 1
        /** Fallback label when none was stored. */
        const val DEFAULT_LABEL = "目标"
        const val MAX_LABEL_CHARS = 80

        /**
         * Counts code points, not chars, so 80 emoji (160 chars) pass. Well-formed surrogate pairs
         * become one code point above 0xFFFF, so only lone surrogates fail allMatch.
         */
        fun validLabel(value: String): Boolean =
            value.isNotBlank() &&
                value.codePointCount(0, value.length) in 1..MAX_LABEL_CHARS &&
                value.codePoints().allMatch { it !in 0xD800..0xDFFF }
    }
}
