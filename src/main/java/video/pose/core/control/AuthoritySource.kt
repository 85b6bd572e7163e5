package video.pose.core.control

/**
 * The source that authorises a control record: a pairwise exchange, a group (with its
 * generation and key fingerprints), or this device itself.
 */
sealed interface AuthoritySource {
    /**
     * Each variant fixes this to its own name: "Paired", "Group" or "Self".
     */
    val type: String
    data class Paired(val exchangeId: String, val peerKeyFingerprint: String) :
        AuthoritySource { override val type = "Paired" }

    /**
     * Pins both issuer and camera key fingerprints to one group generation.
     */
    data class Group(
        val groupId: String,
        val generation: Long,
        val issuerKeyFingerprint: String,
        val cameraKeyFingerprint: String,
    ) : AuthoritySource { override val type = "Group" }

    /** Control authored locally. */
    data object Self : AuthoritySource { override val type = "Self" }
}
