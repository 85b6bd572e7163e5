package video.pose.app.ui

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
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
