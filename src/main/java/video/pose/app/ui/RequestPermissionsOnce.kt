/*
 * Asks for permissions only while requested is false; the flag flips first, so a call made during
 * the suspended request returns at once.
 */
package video.pose.app.ui

import androidx.compose.runtime.MutableState

internal suspend fun requestPermissionsOnce(permissions: PermissionState, requested: MutableState<Boolean>) {
    if (!requested.value) {
        requested.value = true
        permissions.request()
    }
}
