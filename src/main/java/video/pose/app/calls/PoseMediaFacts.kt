package video.pose.app.calls

/**
 * Call's question to pose: whether and why pose holds the capture source right now, and the hooks call uses to take the
 * viewfinder over and hand it back.
 */
interface PoseMediaFacts {
  /** What holds the source right now, or null when pose does not hold it. */
  fun block(): PoseBlock?

  /** Whether pose's preview still holds the camera. */
  fun previewHoldsCamera(): Boolean

  /** Suspends until pose's preview has released the camera. */
  suspend fun awaitPreviewReleased()

  /** Call takes the source: pose's viewfinder steps aside. */
  fun yieldViewfinder()

  /** The source came back: pose's viewfinder resumes. */
  fun resumeViewfinder()
}
