/*
 * Bundles the audio timing limits and codec identities for one profile and reduces them to a
 * single string through AudioEvidenceHash. The nullable counts and flags pass into the digest as
 * null rather than as a default value.
 */
package video.pose.core.media

data class AudioTimingProfile(
    val profileId: String,
    val deviceBuildDigest: String,
    val routeProcessingDigest: String,
    val pcm: AudioPcmFormat,
    val sourceCodecDigest: String,
    val decoderConfigDigest: String,
    val derivativeCodecDigest: String,
    val clockErrorNs: Long?,
    val maxAnchorGapFrames: Long?,
    val maxCaptureFrames: Long?,
    val dependencyBeforeFrames: Long?,
    val dependencyAfterFrames: Long?,
    val resamplerBeforeFrames: Long?,
    val resamplerAfterFrames: Long?,
    val decoderTrimsDelay: Boolean?,
    val decoderTrimsPadding: Boolean?,
    val qualificationEvidenceDigest: String?,
) {
    /**
     * The fixed tag leads, then every field in declaration order, with the PCM format expanded to
     * its id, rate, channels and sample width. Reordering, adding or renaming any entry changes
     * every digest produced.
     */
    fun digest(): String = AudioEvidenceHash.digest(listOf(
        "audio-e1-profile-v1",
        profileId,
        deviceBuildDigest,
        routeProcessingDigest,
        pcm.formatId,
        pcm.sampleRateHz.toString(),
        pcm.channels.toString(),
        pcm.bytesPerSample.toString(),
        sourceCodecDigest,
        decoderConfigDigest,
        derivativeCodecDigest,
        clockErrorNs?.toString(),
        maxAnchorGapFrames?.toString(),
        maxCaptureFrames?.toString(),
        dependencyBeforeFrames?.toString(),
        dependencyAfterFrames?.toString(),
        resamplerBeforeFrames?.toString(),
        resamplerAfterFrames?.toString(),
        decoderTrimsDelay?.toString(),
        decoderTrimsPadding?.toString(),
        qualificationEvidenceDigest,
    ))
}
