/*
 * Holds three fixed composable lambdas for lazy list item content: a hidden-recordings heading
 * with a caption, a centered empty-filter message, and an unknown-camera heading with a caption.
 * Each is a val on an object, so every use gets the same lambda instance, and none of them reads
 * parameters or state. All text comes from AlbumCopy constants and all colors from Pose.
 */
package video.pose.app.ui.album

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import video.pose.app.ui.Caption
import video.pose.app.ui.theme.Pose

/**
 * Lazy list items of the album screen that capture no state.
 */
internal object AlbumScreenItems {
    /**
     * A primary-colored title stacked over a Caption in a full-width column, with 14dp of space
     * above the title.
     */
    val `item-hidden-recordings`: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 14.dp),
        ) {
            Text(
                text = AlbumCopy.HIDDEN_RECORDINGS,
                color = Pose.textPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
            Caption(AlbumCopy.HIDDEN)
        }
    }
    /**
     * The message spans the full width and is center-aligned, with 24dp of padding above and
     * below, so it sits alone in the middle of the list.
     */
    val `item-filter-none-known`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = AlbumCopy.FILTER_NONE_KNOWN,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 24.dp),
            color = Pose.textSecondary,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
        )
    }
    /**
     * Uses the same title-over-caption layout as the hidden-recordings item, but with 22dp of top
     * spacing instead of 14dp.
     */
    val `item-camera-unknown`: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 22.dp),
        ) {
            Text(
                text = AlbumCopy.CAMERA_UNKNOWN,
                color = Pose.textPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
            Caption(AlbumCopy.CAMERA_UNKNOWN_BODY)
        }
    }
}
