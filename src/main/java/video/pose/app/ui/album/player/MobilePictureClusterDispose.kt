package video.pose.app.ui.album.player

import androidx.compose.runtime.DisposableEffectResult

/** Clears the cluster anchor published to [MobileSheets] when the picture overlay leaves. */
internal fun MobilePictureClusterDispose(sheets: MobileSheets): DisposableEffectResult =
    object : DisposableEffectResult {
        // Runs when the overlay leaves composition or its effect keys change; 0 clears the anchor.
        override fun dispose() {
            sheets.clusterPx = 0
        }
    }
