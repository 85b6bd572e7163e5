package video.pose.app.backup

/** Status codes for the Settings backup messages. */
object BackupSettingsStatus {
    /**
     * Stored in the message field alongside refusal reasons; only refusals set error.
     */
    const val EXPORTED = "exported"
    const val CANCELLED = "cancelled"
    const val IMPORTED = "imported"
    const val ALREADY_IMPORTED = "already_imported"
}
