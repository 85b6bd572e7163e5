/*
 * Clears a pending self sheet request whenever the screen is not Home or the tab is not People.
 */
package video.pose.app.ui

import androidx.compose.runtime.MutableState
import video.pose.app.ui.home.HomeTab

internal suspend fun dropSelfSheetRequestOffPeopleTab(
    screen: MutableState<Screen>,
    tab: MutableState<HomeTab>,
    selfSheetRequest: MutableState<Boolean>,
) {
    if (screen.value != Screen.HOME || tab.value != HomeTab.PEOPLE) selfSheetRequest.value = false
}
