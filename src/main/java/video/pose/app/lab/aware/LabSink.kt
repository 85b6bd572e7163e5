package video.pose.app.lab.aware

/** Receives emitted events. */
fun interface LabSink {
  /**
   * Events are flat maps that LabFormat renders as key=value or JSON.
   */
  fun emit(event: Map<String, Any?>)
}
