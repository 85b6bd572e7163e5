/*
 * Suspending source of a SyncSummary for a nullable channel, which may itself return null.
 */
package video.pose.app.album

interface SyncSummaryRemote {
    suspend fun summary(channel: String?): SyncSummary?
}
