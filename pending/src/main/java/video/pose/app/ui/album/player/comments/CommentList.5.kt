package video.pose.app.ui.album.player.comments

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

/**
 * Header for the comment list. With a null onClose neither placement shows a close control.
 */
@Composable
private fun ListHeader(count: Int, placement: CommentListPlacement, onClose: (() -> Unit)?) {
    Column(Modifier.fillMaxWidth()) {
        // Drag handle, shown only when the list sits in a bottom sheet.
        if (placement == CommentListPlacement.SHEET) {
            Box(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                // A 2dp corner radius is half the 4dp height, so the handle has fully rounded
                // ends.
                Box(
                    Modifier
                        .size(width = 36.dp, height = 4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(Pose.outline)
                )
            }
        }
        // The 48dp minimum height keeps the clickable sheet header a full-size touch target. The
        // end padding is only 4dp because the close button brings its own 48dp bounds.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .then(
                    // In the sheet the whole header row closes the comments.
                    if (onClose != null && placement == CommentListPlacement.SHEET)
                        Modifier.clickable(
                            onClickLabel = t("Close comments", "收起评论"),
                            onClick = onClose
                        )
                    else Modifier
                )
                .padding(start = 16.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight pushes the close button to the end, and the heading semantics let screen
            // readers jump to the title.
            Text(t("Comments · {n}", "评论 · {n}", "n" to count),
                Modifier.weight(1f).semantics { heading() },
                color = Pose.textPrimary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge)
            // The side panel gets an explicit close button instead.
            if (onClose != null && placement == CommentListPlacement.SIDE) {
                IconButton(onClose, Modifier.size(48.dp)) {
                    // The content description gives the icon-only button a spoken label.
                    Icon(Icons.Default.Close, t("Close comments", "收起评论"))
                }
            }
        }
    }
}
