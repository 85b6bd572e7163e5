package video.pose.app.calls

/** Generation-fenced release and forced shutdown of the call process. */
interface CallProcessPort {
  /**
   * Carries the generation so that a release aimed at an older call process can be told apart.
   */
  fun release(generation: Long)

  /** Forced cleanup; not a release acknowledgement. */
  fun kill()
}
