package video.pose.app.album.imports

/** Classification of import failure reasons. */
internal object ImportFailure {

  /** Duration-limit failures that are no longer enforced. */
  fun retiredDurationLimit(failure: String?): Boolean =
    failure == "too_long" || failure == "audio_too_long"

  /**
   * Matching is exact and case-sensitive, so null or any unlisted reason counts as retryable.
   */
  private val PERMANENT = setOf(
    "not_video", "cannot_read", "unreadable", "unsupported_codec", "no_decoder",
    "hdr_unsupported", "drm", "codec", "audio_tracks", "output_invalid", "export_failed",
    "choose_again",
  )

  /** True for failures that a retry cannot fix; any other reason counts as retryable. */
  fun permanent(failure: String?): Boolean = failure in PERMANENT
}
