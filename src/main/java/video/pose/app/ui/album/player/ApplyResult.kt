/*
 * Three possible outcomes, of which only Written carries a FrameEdit.
 */
package video.pose.app.ui.album.player

internal sealed interface ApplyResult {
    data class Written(val edit: FrameEdit) : ApplyResult
    data object WrittenUnowned : ApplyResult
    data object NotWritten : ApplyResult
}
