/*
 * Each of the four page states carries includeMedia, so every state can show the media choice;
 * only Preview holds the import token needed to commit, while Committing keeps just the preview
 * being applied.
 */
package video.pose.app.backup

/** State of the Settings backup page. */
sealed interface BackupSettingsUi {
    val includeMedia: Boolean

    data class Idle(
        override val includeMedia: Boolean = true,
        val message: String? = null,
        val error: Boolean = false,
    ) : BackupSettingsUi

    data class Running(override val includeMedia: Boolean, val kind: String) : BackupSettingsUi

    data class Preview(
        override val includeMedia: Boolean,
        val preview: BackupImportPreview,
        val token: BackupImportToken,
        val message: String? = null,
    ) : BackupSettingsUi

    data class Committing(override val includeMedia: Boolean, val preview: BackupImportPreview) : BackupSettingsUi
}
