package video.pose.core.interval

/** Admits trusted rider-to-camera mappings together with their peer authority. */
interface TimeMappingAdmission {
    /**
     * A null snapshot means no authority is returned for this rider.
     */
    suspend fun snapshot(riderId: String): TimeMappingPeerAuthority?
    suspend fun commit(sample: TrustedTimeMapping, authority: TimeMappingPeerAuthority): Boolean
}
