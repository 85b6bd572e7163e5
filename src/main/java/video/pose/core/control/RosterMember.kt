/*
 * Describes one roster device, computes its key fingerprint once when it is built, and rejects
 * camera revisions that are out of range.
 */
package video.pose.core.control

data class RosterMember(
    val device: String,
    val role: String,
    val publicSpki: String?,
    val cameraOk: Boolean,
    val cameraRevision: Long,
) {
    /**
     * Null when publicSpki is null; this runs before the init check because initializers run in
     * declaration order.
     */
    val keyFingerprint: String? = publicSpki?.let { CameraAuthorityPolicy.fingerprint(it) }

    /**
     * require throws IllegalArgumentException, so -1 or 2^53 fails construction, and 2^53 - 1 is
     * the largest accepted value.
     */
    init {
        // Revision must stay below 2^53.
        require(cameraRevision in 0L until 9007199254740992L) { "camera revision out of range" }
    }
}
