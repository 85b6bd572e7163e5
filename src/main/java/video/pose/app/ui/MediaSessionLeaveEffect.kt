package video.pose.app.ui

import androidx.compose.runtime.MutableState
import video.pose.app.ui.home.HomeTab
import video.pose.app.ui.media.MediaSessionFilter

// Clear the session filter whenever the Media tab is not the selected tab.
private suspend fun mediaSessionLeaveEffect(tab: MutableState<HomeTab>) {
    val inactive = tab.value != HomeTab.MEDIA
    // Called on every run while another tab is selected, so it may repeat.
    if (inactive) MediaSessionFilter.leave()
}
