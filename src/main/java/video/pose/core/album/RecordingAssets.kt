package video.pose.core.album

/**
 * How one run's files are divided between local, local-and-cloud, cloud-only and
 * missing, with a count of local-only files needing attention.
 */
public data class RecordingAssets(
    val localOnly: Int = 0,
    val localAndCloud: Int = 0,
    val cloudOnly: Int = 0,
    val missing: Int = 0,
    val attention: Int = 0,
) {
    init {
        // Counts are non-negative and attention is part of localOnly, never above it; otherwise
        // IllegalArgumentException.
        require(
            localOnly >= 0 &&
                localAndCloud >= 0 &&
                cloudOnly >= 0 &&
                missing >= 0 &&
                attention >= 0 &&
                attention <= localOnly
        )
    }

    /**
     * Attention is not added again: 2+1+3+1 gives 7.
     */
    public val total: Int
        get() = localOnly + localAndCloud + cloudOnly + missing

    /**
     * Files present on the phone, whether or not they are also in the cloud.
     */
    public val local: Int
        get() = localOnly + localAndCloud
}
