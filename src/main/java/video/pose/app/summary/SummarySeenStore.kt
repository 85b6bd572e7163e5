/*
 * Keeps one Long value per group string, written by setSeen and read back by seen.
 */
package video.pose.app.summary

interface SummarySeenStore {
    fun seen(group: String): Long

    fun setSeen(group: String, updatedAt: Long)
}
