package video.pose.app.ui

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import video.pose.app.service.RecordingKeyService

/**
 * Whether the accessibility service that lets a physical key start and stop recording is
 * switched on, and the way to the system settings that turn it on.
 */
internal object SystemRecordingKey {
    /**
     * Whether [RecordingKeyService] is on for this app, read from the accessibility manager rather
     * than anything we store.
     */
    fun enabled(context: Context): Boolean {
        // Without an accessibility manager the service is reported as off.
        val manager = context.getSystemService(AccessibilityManager::class.java) ?: return false
        val wanted = ComponentName(context, RecordingKeyService::class.java)
        return manager
            .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            .any { ComponentName.unflattenFromString(it.id) == wanted }
    }

    /**
     * Open the system's accessibility settings. Returns whether the screen could be started.
     */
    fun settings(context: Context): Boolean = runCatching {
        // NEW_TASK lets a non-activity context start the screen. Any thrown failure makes this
        // return false.
        context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.isSuccess
}

/**
 * Shows the key-binding state, lets the user open the system Accessibility screen, and shows an
 * error line if that screen cannot be opened.
 */
@Composable
fun SystemRecordingKeySettings() {
  val context = LocalContext.current
  val lifecycle = LocalLifecycleOwner.current.lifecycle
  // Keyed on context so a different context re-reads the setting instead of keeping the old value.
  var enabled by remember(context) { mutableStateOf(SystemRecordingKey.enabled(context)) }
  val connected by RecordingKeyService.connected.collectAsState()
  var settingsUnavailable by remember { mutableStateOf(false) }
  // Re-read the setting when returning from the system Accessibility screen.
  DisposableEffect(context, lifecycle) {
    val observer =
      LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) enabled = SystemRecordingKey.enabled(context)
      }
    lifecycle.addObserver(observer)
    // Removes the observer when this leaves composition or context/lifecycle change, so an old
    // observer can't keep writing enabled.
    onDispose { lifecycle.removeObserver(observer) }
  }
  Caption(
    when {
      // Checked before connected, so a connection is never shown as connected while the binding is
      // off.
      !enabled -> t("System key binding off", "系统按键绑定未开启")
      !connected -> t("Enabled, not connected yet", "已启用，尚未连接")
      else -> t("System keys connected", "系统按键已连接")
    },
    Modifier.heightIn(min = 56.dp),
  )
  GhostButton(
    if (enabled) t("Accessibility settings", "无障碍设置") else t("Enable in Accessibility", "到无障碍设置开启"),
    onClick = { settingsUnavailable = !SystemRecordingKey.settings(context) },
  )
  if (settingsUnavailable) {
    Caption(t("Could not open Accessibility settings.", "无法打开无障碍设置。"))
  }
}
