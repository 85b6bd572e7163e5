/*
 * Pairs a folder-count function, taking a flag and a string, with a list of call-run entries.
 */
package video.pose.app.ui

import video.pose.app.ui.album.CallRunEntry

private class PickerMediaInventory(
    val folderCount: (Boolean, String) -> Int,
    val callRuns: List<CallRunEntry>,
)
