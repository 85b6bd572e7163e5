package video.pose.app.ui

import android.Manifest
import android.content.Context
import android.os.Build

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.State

import video.pose.app.account.AccountState

// Launches the notification permission request when NotificationPermission says
// to ask, given the SDK level, grant state, earlier answer, bound account and
// whether the other permissions are settled.
fun notificationPermissionCheck(
    notificationContext: Context,
    permissions: PermissionState,
    notificationAsk: ManagedActivityResultLauncher<String, Boolean>,
    notificationAnswered: State<Boolean>,
    accountStateObserved: State<AccountState>,
) {
    // The SDK level goes to shouldAsk, so any version gate lives there. The last flag counts the
    // other permissions as settled once asked, or when none is missing.
    if (
        NotificationPermission.shouldAsk(
            Build.VERSION.SDK_INT,
            notificationContext.isGranted(Manifest.permission.POST_NOTIFICATIONS),
            notificationAnswered.value,
            accountStateObserved.value is
            AccountState.Bound,
            (
                permissions.asked ||
                    permissions.missing.isEmpty()
                ),
        )
    ) {
        notificationAsk.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
