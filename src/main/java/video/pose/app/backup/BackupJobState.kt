/*
 * Models a backup job's states: idle, running with progress counters, then done, failed or
 * cancelled.
 */
package video.pose.app.backup

sealed interface BackupJobState {
    data object Idle : BackupJobState

    /**
     * An in-flight job. Progress counters and totals default to 0.
     */
    data class Running(
        val kind: String,
        val phase: String,
        val bytesDone: Long = 0,
        val bytesTotal: Long = 0,
        val entriesDone: Int = 0,
        val entriesTotal: Int = 0,
    ) : BackupJobState

    /**
     * Done and Failed each carry one string, a summary or a failure reason.
     */
    data class Done(val summary: String) : BackupJobState
    data class Failed(val reason: String) : BackupJobState
    data object Cancelled : BackupJobState
}
