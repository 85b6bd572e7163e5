/*
 * Pushes the target setting row observed for a mount's device into a produceState value.
 */
package video.pose.app.ui

import androidx.compose.runtime.ProduceStateScope

import video.pose.app.media.originals.OriginalsMount
import video.pose.app.target.TargetSettingRow

internal suspend fun ProduceStateScope<TargetSettingRow?>.collectTargetSetting(targetMount: OriginalsMount?) {
    val target = targetMount ?: return
    // Returns without collecting if there is no mount, no database or no DAO, so the value stays
    // as it was.
    target.db?.targetDao()?.observeSetting(target.deviceId)?.collect { value = it }
}
