package video.pose.app.ui.settings

import java.io.File
import video.pose.app.backup.BackupImportSourcePort
import video.pose.app.backup.BackupSettingsModel

/**
 * The Backup page's model and actions.
 */
class BackupPageSettings(
    val model: BackupSettingsModel,
    /** Import picker: hands the chosen source port to the callback. */
    val onPickImport: ((BackupImportSourcePort) -> Unit) -> Unit,
    /** Share a backup file. */
    val onShare: (File) -> Unit,
)
