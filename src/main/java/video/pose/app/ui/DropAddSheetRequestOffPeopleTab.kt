package video.pose.app.ui

import androidx.compose.runtime.MutableState
import video.pose.app.ui.home.HomeTab

/** Leaving the People tab drops a pending add sheet request. */
internal suspend fun dropAddSheetRequestOffPeopleTab(
    screen: MutableState<Screen>,
    tab: MutableState<HomeTab>,
    addSheetRequest: MutableState<Boolean>,
) {
    // Only HOME with the PEOPLE tab leaves the request as it is.
    if (screen.value != Screen.HOME || tab.value != HomeTab.PEOPLE) addSheetRequest.value = false
}
