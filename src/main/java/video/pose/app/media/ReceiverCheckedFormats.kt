/*
 * Holds the decoder verdicts from a receiver check together with their provenance, validated when
 * built.
 */
package video.pose.app.media

import java.util.Collections

class ReceiverCheckedFormats(
    videoVerdicts: Collection<DecoderVerdict>,
    val aacVerdict: DecoderVerdict?,
    val provenance: String,
) {
    /**
     * The copy is taken before wrapping, so later changes to the caller's collection are not seen.
     */
    val videoVerdicts: List<DecoderVerdict> = Collections.unmodifiableList(ArrayList(videoVerdicts))

    init {
        // Throws IllegalArgumentException for zero or more than three verdicts, or for a blank
        // provenance or one over 256 characters.
        require(videoVerdicts.size in 1..3)
        require(provenance.isNotBlank() && provenance.length <= 256)
    }
}
