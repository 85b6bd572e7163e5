package video.pose.app.backup

/** Whether a backup job may run now; capture refuses it so recording keeps priority. */
fun interface BackupAdmission {
    fun mayRun(): Boolean
}
