package video.pose.app.chat

import android.widget.Toast
import video.pose.app.ui.album.SAVED_TO_GALLERY
import video.pose.app.ui.t

/** The receipt for a saved picture: the shared
 *  [video.pose.app.ui.album.SAVED_TO_GALLERY] copy on success. */
internal suspend fun showSavePictureResult(
    graph: ChatGraph,
    saved: Boolean,
) {
    // Only success reuses the shared album copy; failure shows its own text through t.
    Toast.makeText(
        graph.app,
        if (saved) SAVED_TO_GALLERY
        else t("Couldn't save the change", "\u672a\u80fd\u4fdd\u5b58\u66f4\u6539"),
        Toast.LENGTH_SHORT,
    ).show()
}
