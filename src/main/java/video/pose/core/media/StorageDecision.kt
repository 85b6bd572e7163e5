package video.pose.core.media

/** Verdict plus the observation and figures behind it. */
data class StorageDecision(
    val verdict: StorageVerdict,
    val detail: String,
    val observation: StorageObservation?,
    val sharedVolume: Boolean?,
    val requiredMediaBytes: Long?,
    val requiredMetadataBytes: Long?,
    val roundingBytes: Long?,
) { val ok: Boolean get() = verdict == StorageVerdict.OK }
