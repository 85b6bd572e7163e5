package video.pose.core.media

/** Runs [session]'s loop; suspends until it returns. */
internal suspend fun startLive(session: DefaultEncodedSampleTee.Session) {
  // Any exception thrown by the loop reaches the caller unchanged.
  session.run()
}
