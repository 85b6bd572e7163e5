package video.pose.core.media

interface CodecProbePlatform {
  /**
   * The encoders for this family and spec that [syntheticEncode] can be run on.
   */
  fun candidates(c: VideoCodecFamily, spec: VideoSpec): List<EncoderCandidate>

  /**
   * Runs a synthetic encode on [c] for [ms] milliseconds at [bps] in [mode];
   * [halveAtMs] is optional.
   */
  suspend fun syntheticEncode(c: EncoderCandidate, spec: VideoSpec, bps: Int, mode: BitrateMode, ms: Long, halveAtMs: Long?): ProbeEncodeResult
}
