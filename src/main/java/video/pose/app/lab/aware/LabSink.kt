package video.pose.app.lab.aware

/** Receives emitted events. */
interface LabSink {
  /**
   * Events are flat maps that LabFormat renders as key=value or JSON.
   */
  fun emit(event: Map<String, Any?>)
}
