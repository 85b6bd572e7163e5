package video.pose.app.calls

/** One remote participant's audio presence. */
data class RemoteAudio(val uid: Int, val muted: Boolean, val speaking: Boolean, val gone: Int = 0) {
  companion object {
    /**
     * Codes for gone; PRESENT is the default, and only DROPPED or STALLED render greyed.
     */
    const val PRESENT = 0; const val QUIT = 1; const val DROPPED = 2; const val STALLED = 3
  }

  /** Whether the participant renders greyed: true when [DROPPED] or [STALLED], not after a clean [QUIT]. */
  val greyed: Boolean get() = gone == DROPPED || gone == STALLED
}
