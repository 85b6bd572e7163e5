package video.pose.app.ui

import androidx.compose.runtime.MutableState

/**
 * Closes groups on every run, whatever groupsOpen held before.
 */
internal suspend fun poseRoot14(groupsOpen: MutableState<Boolean>) {
    groupsOpen.value = false
}
