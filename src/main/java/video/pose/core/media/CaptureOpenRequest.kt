/*
 * Input to CapturePlatform.open; results for this token arrive through sink.
 */
package video.pose.core.media

data class CaptureOpenRequest(
  val token: Long,
  val plan: StreamPlan,
  val audio: Boolean,
  val sink: CaptureSink,
)
