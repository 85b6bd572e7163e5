/*
 * Lists the four possible outcomes of a merge: applied, duplicate, stale or conflict.
 */
package video.pose.core.replication

enum class MergeResult {
    APPLIED,
    DUPLICATE,
    STALE,
    CONFLICT,
}
