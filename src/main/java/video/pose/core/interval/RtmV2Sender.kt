/*
 * Sends one RTM v2 message to a peer device, and a lambda can implement it.
 */
package video.pose.core.interval

fun interface RtmV2Sender {
  suspend fun send(peerDeviceId: String, message: RtmV2Message)
}
