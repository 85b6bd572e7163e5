/*
 * Defines string constants for why a run stopped, and which of them count as deliberate.
 */
package video.pose.core.model

/** Stable stop-reason vocabulary. */
object StopReason {
  const val USER = "USER"
  const val RIDER = "RIDER"
  const val MAX_DURATION = "MAX_DURATION"
  const val STORAGE = "STORAGE"
  const val ERROR = "ERROR"

  /**
   * Holds only USER and RIDER; MAX_DURATION, STORAGE and ERROR are excluded.
   */
  val DELIBERATE = setOf(USER, RIDER)
}
