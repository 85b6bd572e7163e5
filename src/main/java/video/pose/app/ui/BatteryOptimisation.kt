/*
 * Reports whether Android exempts this app from battery optimisation, asks for that exemption, and
 * shows two cards about it. BatteryOptimisation reads the exemption from PowerManager and launches
 * the system request, falling back to the settings list. rememberBatteryOptimisationIgnored keeps
 * the result as Compose state and reads it again on each resume. The cards keep no state of their
 * own: they only call the callbacks they are given.
 */
package video.pose.app.ui

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import video.pose.app.ui.theme.Pose

/** Whether Android exempts this app from battery optimisation, and the way to ask for it. */
object BatteryOptimisation {
    /**
     * A missing PowerManager counts as not exempt, because `== true` turns a null result into
     * false.
     */
    fun isIgnored(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(context.packageName) == true

    /** Asks Android to exempt this app; where that request isn't offered, opens the list in system settings. */
    @SuppressLint("BatteryLife")
    fun request(context: Context) {
        // The package URI names this app, so the system dialog asks about it alone; this direct
        // request is tried before the general list.
        val ask = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + context.packageName))
        val list = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        // Intents are tried in order and the first that starts returns, so at most one screen
        // opens. If both throw ActivityNotFoundException or SecurityException, the call does
        // nothing and the caller sees no error.
        for (intent in listOf(ask, list)) {
            try {
                // NEW_TASK lets a context that is not an Activity, such as the application
                // context, start the screen.
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return
            } catch (_: ActivityNotFoundException) {
            } catch (_: SecurityException) {
            }
        }
    }
}

/**
 * Prompt with two actions that only forward to the caller's callbacks; it does not check or change
 * the exemption itself.
 */
@Composable
fun BatteryOptimisationCard(
    onAllow: () -> Unit,
    onDismiss: () -> Unit,
) {
    PoseCard(
        border = Pose.primary.copy(alpha = 0.5f),
        padding = PaddingValues(start = 20.dp, end = 12.dp, top = 16.dp, bottom = 6.dp),
    ) {
        Text(
            t("Keep this phone reachable", "保持本机可响应"),
            style = MaterialTheme.typography.titleMedium,
            color = Pose.textPrimary,
        )
        Caption(
            t(
                "pose.video keeps the camera reachable while the screen is off; allow it to ignore battery optimisation.",
                "pose.video 在屏幕关闭时仍保持相机可响应；请允许它忽略电池优化。",
            )
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = onDismiss) { Text(t("Not now", "暂不")) }
            Spacer(Modifier.width(4.dp))
            TextButton(onClick = onAllow) {
                Text(t("Allow", "允许"), color = Pose.primary)
            }
        }
    }
}

/**
 * Warning variant with a single action and no dismiss, styled in the warning colour instead of
 * primary.
 */
@Composable
fun BatteryOptimisationSettingsCard(onAllow: () -> Unit) {
    PoseCard(
        border = Pose.warning.copy(alpha = 0.5f),
        padding = PaddingValues(start = 20.dp, end = 12.dp, top = 16.dp, bottom = 6.dp),
    ) {
        Text(
            t("Battery optimisation is on", "电池优化已开启"),
            style = MaterialTheme.typography.titleMedium,
            color = Pose.warning,
        )
        Caption(
            t(
                "Android may put pose.video to sleep while the screen is off, so this phone can be slow ",
                "屏幕关闭时，Android 可能让 pose.video 休眠，本机响应 REC 可能变慢，",
            ) + t("to answer REC and may pause syncing between runs.", "录制间隙的同步也可能暂停。"),
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = onAllow) {
                Text(t("Open settings", "打开设置"), color = Pose.warning)
            }
        }
    }
}

@Composable
fun rememberBatteryOptimisationIgnored(): Boolean {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Read once at first composition; remember keeps the value across recompositions, so
    // PowerManager is not queried on every recomposition.
    var ignored by remember { mutableStateOf(BatteryOptimisation.isIgnored(context)) }
    // Re-check on resume, since the user may have changed the setting in system settings.
    DisposableEffect(lifecycle, context) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                ignored = BatteryOptimisation.isIgnored(context)
            }
        }
        // Adding an observer to a lifecycle that is already resumed delivers ON_RESUME at once, so
        // the value is read again right away.
        lifecycle.addObserver(observer)
        // Removing the observer stops it from outliving the composition and writing to state that
        // has been dropped.
        onDispose {
            lifecycle.removeObserver(observer)
        }
    }
    return ignored
}
