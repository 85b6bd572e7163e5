package video.pose.app.album.recording

import video.pose.app.media.ManagedMediaLeases

/**
 * Runs [block] under a media lease on [paths]; a refused or revoked lease
 * is reported as [RecordingSourceLeaseUnavailable].
 */
internal object RecordingSourceLeases {
    /**
     * This when has no else branch, so adding a case to Leased breaks compilation until it is
     * handled.
     */
    suspend fun <T> withLease(
        leases: ManagedMediaLeases,
        owner: String,
        paths: Set<String>,
        block: suspend (ManagedMediaLeases.Lease) -> T,
    ): T = when (val leased = leases.withLease(owner, paths, block)) {
        is ManagedMediaLeases.Leased.Done -> leased.value
        // Refused and Revoked get distinct codes so that callers can tell them apart.
        ManagedMediaLeases.Leased.Refused ->
            throw RecordingSourceLeaseUnavailable("source_lease_refused")
        ManagedMediaLeases.Leased.Revoked ->
            throw RecordingSourceLeaseUnavailable("source_lease_revoked")
    }
}
