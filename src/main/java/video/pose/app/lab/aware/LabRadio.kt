package video.pose.app.lab.aware

/** The Wi-Fi Aware radio seam. */
interface LabRadio {
  fun available(): Boolean

  /** Whether instant mode is supported. */
  fun instantSupported(): Boolean

  /**
   * Calling the returned function ends the watch.
   */
  fun watchAvailability(onChange: (Boolean) -> Unit): () -> Unit

  fun attach(listener: AttachListener)
}
