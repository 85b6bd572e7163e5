package video.pose.app.ui

import androidx.compose.runtime.MutableState
import video.pose.app.ui.home.HomeTab

/** Leaving the People tab closes the people overlay. */
internal suspend fun closePeopleOverlayOffPeopleTab(
    screen: MutableState<Screen>,
    tab: MutableState<HomeTab>,
    peopleOverlay: MutableState<PeopleOverlay?>,
) {
    // Any screen other than HOME clears it, whatever the tab is.
    if (screen.value != Screen.HOME || tab.value != HomeTab.PEOPLE) peopleOverlay.value = null
}
