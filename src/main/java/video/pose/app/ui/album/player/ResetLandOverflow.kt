/*
 * Closes the landscape overflow only when the bar mode is FULL.
 */
package video.pose.app.ui.album.player

/** 横屏栏切到 FULL 时收起溢出菜单. */
suspend fun resetLandOverflow(landBarMode: LandBarMode, sheets: MobileSheets) {
    if (landBarMode == LandBarMode.FULL) sheets.landOverflow = false
}
