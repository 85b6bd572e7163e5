package video.pose.app.album.imports

/**
 * Admission checks for an import: codec allowlist, DRM, and whether the
 * import's working set fits in free space above a safety floor.
 */
object ImportAdmission {

    /** Multiplier applied to the doubled plan estimate. */
    const val CHURN_FACTOR = 1.25

    /** Constant safety floor kept free beyond the requirement. */
    const val MIN_FREE_BYTES = 1_073_741_824L // 1 GiB

    sealed interface Decision

    data object Accepted : Decision

    data class Refused(val reason: Reason) : Decision

    /** Why an import was refused; [code] is the machine-readable form. */
    enum class Reason(val code: String) {
        CODEC("codec"),
        DRM("drm"),
        AUDIO_TRACKS("audio_tracks"),
        SPACE("space_short"),
    }

    /** Allowlisted video decoder MIME types. */
    val CODECS: Set<String> = setOf(
        "video/avc",
        "video/hevc",
        "video/x-vnd.on2.vp9",
        "video/x-vnd.on2.vp8",
        "video/av01",
        "video/mp4v-es",
        "video/3gpp",
    )

    /**
     * Refuses a codec outside [CODECS], a DRM-protected source, or a
     * working set that does not fit in [freeBytes] minus the larger of
     * [MIN_FREE_BYTES] and [floorBytes].
     */
    fun decide(
        probe: ImportProbe,
        plan: ImportPlan,
        freeBytes: Long,
        floorBytes: Long,
        sourceStaged: Boolean = false,
    ): Decision {
        // Checks run in this order, and the first refusal returned wins.
        if (probe.videoCodecMime !in CODECS) return Refused(Reason.CODEC)
        if (probe.drm) return Refused(Reason.DRM)
        val required = requiredBytes(probe, plan, sourceStaged)
        // Whichever floor is larger must stay free.
        val budget = maxOf(MIN_FREE_BYTES, floorBytes)
        // Headroom never goes below zero. Example: 3 GiB free with a 0.5 GiB floor leaves 2 GiB,
        // because the 1 GiB constant is larger.
        if (required > (freeBytes - budget).coerceAtLeast(0)) return Refused(Reason.SPACE)
        return Accepted
    }

    /**
     * Bytes the import needs: the source (unless already staged) plus twice
     * the plan estimate times [CHURN_FACTOR], capped at [Long.MAX_VALUE].
     */
    fun requiredBytes(probe: ImportProbe, plan: ImportPlan, sourceStaged: Boolean = false): Long {
        // Example: a 400 MB estimate needs 2 × 400 × 1.25 = 1000 MB, plus a 500 MB source unless
        // staged, for 1500 MB.
        val peakTransients = 2.0 * plan.estimateBytes
        val output = peakTransients * CHURN_FACTOR
        val sourceBytes = if (sourceStaged) 0.0 else probe.sizeBytes.toDouble()
        // Computed in Double so large sizes clamp at Long.MAX_VALUE instead of wrapping.
        return (sourceBytes + output).coerceAtMost(Long.MAX_VALUE.toDouble()).toLong()
    }
}
