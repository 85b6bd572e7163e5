/*
 * Hides the groups view by setting its open flag false.
 */
package video.pose.app.ui

import androidx.compose.runtime.MutableState

internal suspend fun closeGroups(groupsOpen: MutableState<Boolean>) {
    groupsOpen.value = false
}
