/*
 * An attached session starts publish or subscribe discovery, optionally in instant mode on a band,
 * reporting to one listener.
 */
package video.pose.app.lab.aware

/** An attached session. */
interface LabAttachSession {
  fun publish(
    serviceName: String,
    ssi: ByteArray,
    instant: Boolean,
    instantBand: Int,
    listener: DiscoveryListener,
  )

  fun subscribe(
    serviceName: String,
    instant: Boolean,
    instantBand: Int,
    listener: DiscoveryListener,
  )

  fun close()
}
