package video.pose.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import video.pose.app.ui.theme.Pose

/**
 * The cover drawn over the remote viewfinder: the poster bitmap, muted, when there is one, and a
 * camera icon when there is not.
 *
 * @param poster The remote's current/last poster frame, shown muted. null falls back to an icon.
 */
@Composable
private fun ViewfinderCover(poster: Bitmap?, modifier: Modifier) {
    Box(modifier.background(Pose.sunken), contentAlignment = Alignment.Center) {
        if (poster != null) {
            // Keyed on the poster instance, so the wrapper is rebuilt only when a different bitmap
            // arrives, not on every recomposition.
            val bitmap = remember(poster) { poster.asImageBitmap() }
            // Fit keeps the whole frame visible; any space left over shows the sunken background
            // behind it, and the 0.7 alpha mutes the frame against that background.
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().alpha(0.7f),
                contentScale = ContentScale.Fit,
            )
        } else {
            Icon(
                Icons.Rounded.Videocam,
                contentDescription = null,
                tint = Pose.textDisabled,
                modifier = Modifier.offset(y = (-64).dp).size(56.dp),
            )
        }
    }
}
