package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import video.pose.app.album.ClipKey
import video.pose.app.album.RunMark
import video.pose.app.album.RunMarkEditResult
import video.pose.app.album.RunMarks

/** Save an edited run-mark's text. The sheet closes ONLY when the edit returns
 *  [RunMarkEditResult.Pending]; any other result makes the scope throw, so the sheet
 *  stays open and the user can retry. */
suspend fun editMarkTextThenClearSheet(
    marks: RunMarks,
    editedKey: ClipKey,
    rider: String,
    mark: RunMark,
    text: String,
    sharedSheet: MutableState<MarkAt?>,
) {
    val result = marks.editText(editedKey, rider, mark.id, text)
    // error() throws IllegalStateException, so the caller's scope sees a failure; any new
    // RunMarkEditResult subtype also falls into else and throws.
    when (result) {
        is RunMarkEditResult.Pending ->
            sharedSheet.value = null
        else -> error("not saved")
    }
}
