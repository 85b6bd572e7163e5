package video.pose.core.album

/**
 * One manifest check in flight: the ids of the run and exchange it belongs to,
 * plus the [generation] of this attempt.
 */
public class ManifestCheckToken(
    public val self: String,
    public val run: AlbumRunId,
    public val cameraId: String,
    public val exchangeId: String,
    public val generation: Long,
) {
    /**
     * Prints only the generation; the run, camera and exchange ids are left out.
     */
    override fun toString(): String = "ManifestCheckToken($generation)"
}
