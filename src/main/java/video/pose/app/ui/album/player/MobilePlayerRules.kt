package video.pose.app.ui.album.player

import androidx.compose.foundation.layout.sizeIn
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** How long the transport waits before it hides itself while the video is playing. */
internal const val MOBILE_HIDE_MS = 2500L

/** True inside the phone player; false by default. */
internal val LocalMobilePlayer: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/**
 * True when the device is a phone rather than a tablet.
 *
 * `smallestScreenWidthDp` is the width of the shorter side whatever the rotation, so a
 * phone lying on its side still reads as a phone. 600dp is the line; 0 (undefined) is
 * not treated as a phone.
 */
internal fun isPhoneWidth(smallestScreenWidthDp: Int): Boolean = smallestScreenWidthDp in 1..<600

/** The minimum touch target for controls on a phone. */
internal val GloveTarget = 48.dp

/**
 * Sets only minimums of 48dp each way, so larger content keeps its own size.
 */
internal fun Modifier.glove(): Modifier = sizeIn(minWidth = GloveTarget, minHeight = GloveTarget)

/** The width of one transport slot. */
internal val TransportSlot = 64.dp

/**
 * When the transport hides itself: only while overlaying and playing, and never while
 * composing, recording, with a sheet open or with accessibility services on.
 */
internal fun mobileAutoHide(
    overlaying: Boolean,
    playing: Boolean,
    composing: Boolean,
    recording: Boolean,
    sheetOpen: Boolean,
    accessibility: Boolean,
): Boolean = overlaying && playing && !composing && !recording && !sheetOpen && !accessibility

/** "2×", "1.5×", "¼×" — the speed capsule's face. */
internal fun playbackChipText(speed: Float): String = when {
    // Whole speeds come first, so 2f gives "2×". The fractions below are exact binary values, so
    // == matches them. Any other speed falls through to toString, so 1.5f gives "1.5×".
    speed % 1f == 0f -> "${speed.toInt()}\u00D7"
    speed == 0.125f -> "\u215B\u00D7"
    speed == 0.25f -> "\u00BC\u00D7"
    speed == 0.5f -> "\u00BD\u00D7"
    speed == 0.75f -> "\u00BE\u00D7"
    else -> "$speed\u00D7"
}

/** The menu's row label: "¼", "1×", "1.5". */
internal fun speedChoiceText(speed: Float): String = when {
    speed == 0.125f -> "\u215B"
    speed == 0.25f -> "\u00BC"
    speed == 0.5f -> "\u00BD"
    speed == 0.75f -> "\u00BE"
    // Only 1f keeps the × sign here. Other whole speeds drop it, so 2f gives "2".
    speed == 1f -> "1\u00D7"
    speed % 1f == 0f -> speed.toInt().toString()
    else -> speed.toString()
}
