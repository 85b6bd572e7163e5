package video.pose.app.ui.settings

import video.pose.app.ui.PermissionState
import video.pose.app.ui.home.BackgroundCamera

/**
 * Everything the Settings screen needs for its phone-side groups.
 */
class PhoneSettings(
    val permissions: PermissionState,
    val notificationsEnabled: Boolean = true,
    val onEnableNotifications: () -> Unit = {},
    val background: BackgroundCamera = BackgroundCamera(),
    val onBackgroundCamera: (Boolean) -> Unit = {},
    val onRetryBackgroundCamera: () -> Unit = {},
    val onRetryCameraSafety: () -> Unit = {},
    val keepScreenOn: Boolean = false,
    val onKeepScreenOn: (Boolean) -> Unit = {},
    val uploadWifiOrCharging: Boolean = false,
    val onUploadWifiOrCharging: (Boolean) -> Unit = {},
)
