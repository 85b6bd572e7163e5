package video.pose.app.ui.support

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Type of the support chat, relative to the theme's `bodyLarge` so it follows the app's font. */
internal object SupportType {
    @Composable
    private fun base(size: Int, line: Int, weight: FontWeight = FontWeight.Normal): TextStyle =
        MaterialTheme.typography.bodyLarge.copy(fontSize = size.sp, lineHeight = line.sp, fontWeight = weight)

    /** A turn's text. */
    @Composable
    fun bubble(): TextStyle = base(15, 22)

    /** Rows: starters, links, menu lines. */
    @Composable
    fun row(): TextStyle = base(15, 20)

    /** Stamps, notes and other small text. */
    @Composable
    fun small(): TextStyle = base(13, 17)

    /** A dialog title. */
    @Composable
    fun heading(): TextStyle = base(18, 24, FontWeight.SemiBold)

    /** A dialog's body text. */
    @Composable
    fun body(): TextStyle = base(15, 22)
}
