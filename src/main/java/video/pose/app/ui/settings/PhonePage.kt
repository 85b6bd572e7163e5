/*
 * Renders the phone-side settings as four titled sections in a fixed order: camera, permissions,
 * notifications and battery. Every switch and button calls a callback supplied by the
 * PhoneSettings holder, so the page keeps no state of its own besides the remembered
 * battery-optimisation flag. That flag controls both the extra hint under the camera section and
 * which battery controls appear. System settings pages are opened from the composition's context,
 * and any launch failure is swallowed.
 */
package video.pose.app.ui.settings

import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import video.pose.app.ui.BackgroundCameraControl
import video.pose.app.ui.BatteryOptimisation
import video.pose.app.ui.BatteryOptimisationSettingsCard
import video.pose.app.ui.Caption
import video.pose.app.ui.GhostButton
import video.pose.app.ui.KEEP_SCREEN_ON_CAPTION
import video.pose.app.ui.KEEP_SCREEN_ON_LABEL
import video.pose.app.ui.NotificationPrompt
import video.pose.app.ui.PrimaryButton
import video.pose.app.ui.SwitchRow
import video.pose.app.ui.UPLOAD_WIFI_OR_CHARGING_LABEL
import video.pose.app.ui.home.BACKGROUND_BATTERY_HINT
import video.pose.app.ui.home.BACKGROUND_EXPLANATION
import video.pose.app.ui.rememberBatteryOptimisationIgnored
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * Phone-side settings: camera behaviour, permissions, notifications,
 * and battery.
 */
@Composable
fun PhonePage(phone: PhoneSettings) {
    val context = LocalContext.current
    // This is read once and used in two sections. True means the app is already exempt from
    // battery optimisation.
    val batteryIgnored = rememberBatteryOptimisationIgnored()

    SectionTitle(t("Camera", "相机"))
    BackgroundCameraControl(
        state = phone.background,
        onChange = phone.onBackgroundCamera,
        onRetry = phone.onRetryBackgroundCamera,
        onRetrySafety = phone.onRetryCameraSafety,
    )
    Caption(BACKGROUND_EXPLANATION)
    // The hint appears only when both conditions hold. For example, enabled=true with
    // ignored=false shows it, while enabled=true with ignored=true hides it.
    if (phone.background.enabled && !batteryIgnored) {
        Caption(BACKGROUND_BATTERY_HINT)
    }
    SwitchRow(
        label = KEEP_SCREEN_ON_LABEL,
        checked = phone.keepScreenOn,
        onChange = phone.onKeepScreenOn,
    )
    Caption(KEEP_SCREEN_ON_CAPTION)

    SectionTitle(t("Permissions", "权限"))
    // When nothing is missing, the section shows a single caption and no buttons.
    if (phone.permissions.missing.isEmpty()) {
        Caption(t("Everything Pose Video needs is allowed.", "Pose Video 需要的权限都已允许。"))
    } else {
        // Each missing spec gets one caption, labelled "Needed" or "Optional" by its required
        // flag, followed by its reason.
        for (spec in phone.permissions.missing) {
            Caption(
                (if (spec.required) t("Needed: ", "必需：") else t("Optional: ", "可选：")) + spec.why,
            )
        }
        PrimaryButton(t("Review permissions", "检查权限"), phone.permissions.request)
        Caption(
            t(
                "If Android no longer asks, allow them in the system settings.",
                "如果 Android 不再询问，请在系统设置中允许。",
            ),
        )
        GhostButton(
            t("Open Android settings", "打开 Android 设置"),
            onClick = {
                // Opening the app's system details page may fail on some devices; ignore that.
                runCatching {
                    // The package-scheme Uri built from this app's package name points the details
                    // screen at this app alone.
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.packageName, null),
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            },
            modifier = Modifier.heightIn(min = Pose.buttonHeight),
        )
    }

    SectionTitle(t("Notifications", "通知"))
    // The enable prompt is shown only while notifications are off.
    if (!phone.notificationsEnabled) {
        NotificationPrompt(enabled = false, onEnable = phone.onEnableNotifications)
    } else {
        Caption(t("Notifications are allowed.", "通知已开启。"))
    }

    SectionTitle(t("Battery", "电池"))
    SwitchRow(
        label = UPLOAD_WIFI_OR_CHARGING_LABEL,
        checked = phone.uploadWifiOrCharging,
        onChange = phone.onUploadWifiOrCharging,
    )
    // While the app is not exempt, the card asks for the exemption directly. Once exempt, the page
    // shows a caption and a button that opens the general exemption list, where a launch failure
    // is also ignored.
    if (!batteryIgnored) {
        BatteryOptimisationSettingsCard(
            onAllow = { BatteryOptimisation.request(context) },
        )
    } else {
        Caption(t("Battery optimisation is off for Pose Video.", "Pose Video 的电池优化已关闭。"))
        GhostButton(
            t("Battery optimisation settings", "电池优化设置"),
            onClick = {
                runCatching {
                    context.startActivity(
                        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            },
        )
    }
    // Adds bottom padding after the last section.
    Spacer(Modifier.height(16.dp))
}
