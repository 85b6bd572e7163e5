/*
 * Compose helpers that keep permission and notification status in step with the system.
 * rememberPermissionState builds the granted set from the specs, rebuilds it on each ON_RESUME
 * through a lifecycle observer and again when a multi-permission request returns. It then hands
 * back the missing specs, the asked flag and an action that requests what is missing.
 * rememberNotificationsEnabled uses the same resume refresh for Notifications.usable, and
 * NotificationPrompt shows its caption and button only while that value is false.
 */
package video.pose.app.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import video.pose.app.service.Notifications

/** True if [permission] has already been granted to this process. */
fun Context.isGranted(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/** Tracks which of [specs] are granted. Refreshes whenever the lifecycle resumes. */
@Composable
fun rememberPermissionState(specs: List<PermissionSpec>): PermissionState {
    val context = LocalContext.current
    // Keyed on specs, so a new list rebuilds the granted set and resets asked; the initial check
    // runs synchronously, so the first frame already reflects current grants.
    var granted by remember(specs) {
        mutableStateOf(specs.filter { context.isGranted(it.permission) }.map { it.permission }.toSet())
    }
    // Set once a permission request has returned, or when a request found nothing missing.
    var asked by remember(specs) { mutableStateOf(false) }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Grants can change in system settings while the app is away, hence the re-check on resume;
    // removing the observer on dispose stops an old lifecycle or spec list from writing state.
    DisposableEffect(lifecycle, specs) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                granted = specs.filter { context.isGranted(it.permission) }.map { it.permission }.toSet()
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        asked = true
        // The result map holds only the permissions just launched, so specs granted earlier fall
        // back to a direct check; e.g. with CAMERA already granted and RECORD_AUDIO just granted,
        // both land in the set.
        granted = specs.filter { result[it.permission] == true || context.isGranted(it.permission) }
            .map { it.permission }.toSet()
    }

    // Recomputed on every recomposition, so it shrinks as grants arrive.
    val missing = specs.filter { it.permission !in granted }
    return PermissionState(
        specs,
        missing,
        asked,
        {
            // With nothing missing, no dialog is launched, but asked is still set so callers
            // waiting for a returned request can go on.
            if (missing.isEmpty()) asked = true
            else launcher.launch(missing.map { it.permission }.toTypedArray())
        }
    )
}

/** Short label for a permission, e.g. android.permission.CAMERA -> CAMERA. */
fun shortName(permission: String): String = permission.substringAfterLast('.')

/** Tracks [Notifications.usable] for this app, refreshed whenever the lifecycle resumes. */
@Composable
fun rememberNotificationsEnabled(): Boolean {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    var enabled by remember { mutableStateOf(Notifications.usable(context)) }
    DisposableEffect(lifecycle, context) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) enabled = Notifications.usable(context)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    return enabled
}

/** Opens the system per-app notification settings. */
fun openNotificationSettings(context: Context) {
    // NEW_TASK lets a non-Activity context start the settings screen.
    context.startActivity(
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}

/** Opens the system Bluetooth settings. */
fun openBluetoothSettings(context: Context) {
    context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Prompt to enable notifications, shown only while they're off. */
@Composable
fun NotificationPrompt(enabled: Boolean, onEnable: () -> Unit) {
    if (!enabled) {
        Caption(t(
            "Enable notifications to see recording status and stop the camera in the background.",
            "开启通知以查看录制状态，并在后台停止相机。",
        ))
        GhostButton(t("Enable notifications", "开启通知"), onEnable)
    }
}
