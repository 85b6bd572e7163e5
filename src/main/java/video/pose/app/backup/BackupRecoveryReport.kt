/*
 * Three integer counts summarising the outcome of one recovery pass.
 */
package video.pose.app.backup

public data class BackupRecoveryReport(
    val removedIncomplete: Int,
    val completedCommits: Int,
    val keptNamespaces: Int,
)
