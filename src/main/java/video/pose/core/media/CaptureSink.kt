package video.pose.core.media

/**
 * Live delivery from a running [CapturePlatform].
 */
interface CaptureSink {
  /**
   * Every callback carries the request's token, so one sink can tell its captures apart.
   */
  fun onOpened(token: Long, actual: OpenedCapture)

  fun onInit(token: Long, kind: TrackKind, init: InitResult)

  fun onSample(token: Long, kind: TrackKind, s: EncodedSample)

  /** A source is preparing, with a time budget in milliseconds. */
  fun onSourcePreparing(token: Long, budgetMs: Long) {}

  /**
   * This hook and the next default to no-ops, so overriding them is optional.
   */
  fun onTimingRetracted(token: Long) {}

  fun onTimingEvidenceClosed(token: Long) {}

  /** Offers [next] after a refused start; returns whether it was taken. Refuses by default. */
  fun onStartRefused(token: Long, reason: String, next: StreamPlan): Boolean = false

  fun onFailed(token: Long, reason: String)

  fun onClosed(token: Long, clean: Boolean)
}
