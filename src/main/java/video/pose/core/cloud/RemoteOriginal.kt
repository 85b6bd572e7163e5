/*
 * Holds what is known about a remote original: its status, plus an optional digest, expected
 * CRC64, receipt, conflict label and location.
 */
package video.pose.core.cloud

data class RemoteOriginal(
    val status: RemoteOriginalStatus,
    val identityDigest: String? = null,
    val expectedCrc64: String? = null,
    val receipt: OriginalReceipt? = null,
    /** Conflict field label, such as [CONFLICT_TIMING]. */
    val conflictField: String? = null,
    val location: String? = null,
) {
    companion object {
        /**
         * Also one of the five labels in CONFLICT_FIELDS.
         */
        const val CONFLICT_TIMING: String = "timing"

        /** Known conflict field labels. */
        val CONFLICT_FIELDS: Set<String> =
            setOf("descriptor", "expectedCrc64", "stream", "track", CONFLICT_TIMING)
    }
}
