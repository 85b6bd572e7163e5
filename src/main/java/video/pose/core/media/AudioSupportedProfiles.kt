/*
 * Exposes a set of profile digests, which is empty here.
 */
package video.pose.core.media

object AudioSupportedProfiles {
    val digests: Set<String> = emptySet()
}
