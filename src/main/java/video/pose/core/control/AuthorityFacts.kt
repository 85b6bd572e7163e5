package video.pose.core.control

/**
 * The operation-time facts to match against a permit: the persisted store plus this device's
 * identity, snapshotted together.
 *
 * - [epoch]: the active-record epoch.
 * - [acceptedRuns]: active acceptance keys → acceptor key fingerprint.
 * - [groups]/[pairings]: the group rosters and pairing records.
 * - [revocations]: the accepted revocations.
 * - [ready]: `false` when the facts could not be fully read.
 */
data class AuthorityFacts(
    val epoch: Long,
    val self: String,
    val selfKeyFingerprint: String,
    val allowOthersAsCamera: Boolean,
    val controlOtherCameras: Boolean,
    val pairings: Map<String, PairingFact>,
    val groups: Map<String, RosterSnapshot>,
    /** Active acceptance keys → acceptor fingerprint. */
    val acceptedRuns: Map<AcceptedRunKey, String> = emptyMap(),
    val revocations: Revocations = Revocations(),
    val ready: Boolean = true,
) {
    /** The `cameraOk` of the highest camera-revision member record for [device] across all
     *  groups. Null ⟺ no record yet. */
    fun publishedCameraOk(device: String): Boolean? =
        groups.values.mapNotNull { it.members[device] }.maxByOrNull { it.cameraRevision }?.cameraOk
}
