package video.pose.core.camera

import video.pose.core.protocol.SelectionMark

/** Default selection-mark sync: does nothing. */
internal val defaultSyncSelectionMarks: suspend (String, Map<String, SelectionMark>) -> Unit = { _, _ -> }
