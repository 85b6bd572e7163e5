/*
 * Ends a backup effect by stopping the settings model the state holds at dispose time, if any,
 * then cancelling the coroutine scope it used.
 */
package video.pose.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import video.pose.app.backup.BackupSettingsModel

class BackupScopeDisposable(
    private val currentBackupModel: State<BackupSettingsModel?>,
    private val backupScope: CoroutineScope,
) : DisposableEffectResult {
    override fun dispose() {
        currentBackupModel.value?.stop()
        backupScope.cancel()
    }
}
