package video.pose.app.lab.aware

/**
 * Receives the next event and absorbs it into the session unless it is
 * [stale].
 */
internal suspend fun AwareLabEngine.absorbNextEvent() {
  val ev = events.receive()
  // A stale event is still received and so consumed, just not absorbed.
  if (!stale(ev)) absorb(ev)
}
