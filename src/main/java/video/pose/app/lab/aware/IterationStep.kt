/*
 * Dispatches one numbered iteration by role, either running the subscriber body or serving with
 * the phase timeline.
 */
package video.pose.app.lab.aware

import video.pose.core.transfer.SecureChannel

internal suspend fun AwareLabEngine.iterationStep(
  role: LabRole,
  channel: SecureChannel,
  i: Int,
  info: AwareLabEngine.Info,
  timeline: PhaseTimeline,
) {
  // Every role other than SUBSCRIBE serves, and only the serving path uses the timeline.
  if (role == LabRole.SUBSCRIBE) subscriberBody(channel, i, info) else serve(channel, timeline, i, info)
}
