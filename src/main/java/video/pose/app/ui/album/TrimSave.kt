package video.pose.app.ui.album

import video.pose.app.album.ClipFrame

/**
 * A single trim-overlay save: an optional time write plus an optional frame change.
 * [any] tells whether there is anything to write at all.
 */
internal data class TrimSave(
    val time: TrimWrite?,
    val frameChanged: Boolean,
    val frame: ClipFrame?,
) {
    /**
     * A frame value alone counts for nothing; only frameChanged marks a frame write.
     */
    val any: Boolean get() = time != null || frameChanged
}
