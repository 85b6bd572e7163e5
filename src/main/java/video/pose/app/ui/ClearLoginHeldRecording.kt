/*
 * When login is held by recording, clears the login origin and shows the home screen's record tab;
 * otherwise it changes nothing.
 */
package video.pose.app.ui

import androidx.compose.runtime.MutableState
import video.pose.app.ui.home.HomeTab

/**
 * 登录被录像占住时，清除登录来源并回到首页的录像页。
 */
suspend fun clearLoginHeldRecording(loginHeldByRecording: Boolean, loginFrom: MutableState<Screen?>, screen: MutableState<Screen>, tab: MutableState<HomeTab>) {
    if (loginHeldByRecording) {
        loginFrom.value = null
        screen.value = Screen.HOME
        tab.value = HomeTab.RECORD
    }
}
