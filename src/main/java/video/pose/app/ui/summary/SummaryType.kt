package video.pose.app.ui.summary

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Type vocabulary for the chat-style summary, relative to the theme's
 * `bodyLarge` so it follows the app's font.
 */
internal object SummaryType {
    /**
     * Copies the theme's bodyLarge so the font family and other attributes carry over; only size,
     * weight and line height change. Line height is absolute: 16.sp over 24.sp gives a 1.5 ratio.
     * Reading MaterialTheme requires a composable context.
     */
    @Composable
    fun base(size: TextUnit, line: TextUnit, weight: FontWeight = FontWeight.Normal) =
        MaterialTheme.typography.bodyLarge.copy(
            fontSize = size, fontWeight = weight, lineHeight = line,
        )

    /** The headline, larger on wide layouts. */
    @Composable
    fun headline(wide: Boolean) =
        if (wide) base(24.sp, 30.sp, FontWeight.SemiBold)
        else base(22.sp, 28.sp, FontWeight.SemiBold)

    /** Meta line. */
    @Composable
    fun meta(): TextStyle = base(13.sp, 18.sp)

    /** Overview paragraph. */
    @Composable
    fun overview(): TextStyle = base(16.sp, 24.sp)

    /** Section label. */
    @Composable
    fun section(): TextStyle = base(15.sp, 20.sp, FontWeight.SemiBold)

    /** Point lines. */
    @Composable
    fun point(): TextStyle = base(16.sp, 24.sp)

    /** A person's name. */
    @Composable
    fun personName(): TextStyle = base(15.sp, 20.sp, FontWeight.SemiBold)

    /** A person's lines. */
    @Composable
    fun personPoint(): TextStyle = base(15.sp, 22.sp)

    /** Chips. */
    @Composable
    fun chip(): TextStyle = base(13.sp, 17.sp, FontWeight.Medium)

    /** Notices and other small UI text. */
    @Composable
    fun notice(): TextStyle = base(13.sp, 17.sp)
}
