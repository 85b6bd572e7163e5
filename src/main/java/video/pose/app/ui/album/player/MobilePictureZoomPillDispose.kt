package video.pose.app.ui.album.player

import androidx.compose.runtime.DisposableEffectResult

/** Clears the zoom-pill anchor published to [MobileSheets] when the picture overlay leaves. */
internal fun MobilePictureZoomPillDispose(sheets: MobileSheets): DisposableEffectResult =
    object : DisposableEffectResult {
        // Runs when the overlay leaves composition or its effect keys change; 0 clears the anchor.
        override fun dispose() {
            sheets.zoomPillPx = 0
        }
    }
