/*
 * Suspending sink for mapping samples; what the Boolean result means is left to each
 * implementation.
 */
package video.pose.core.interval

interface TrustedTimeMappingWriter {
    suspend fun offer(sample: TrustedTimeMapping): Boolean
}
