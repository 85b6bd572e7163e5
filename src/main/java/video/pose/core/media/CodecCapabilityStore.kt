/*
 * Stores CodecCapability records looked up by CapabilityKey; get may return null.
 */
package video.pose.core.media

interface CodecCapabilityStore {
  suspend fun get(k: CapabilityKey): CodecCapability?
  suspend fun put(c: CodecCapability)
}
