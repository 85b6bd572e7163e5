package video.pose.app.ui.summary

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/** Type of the summary assistant chat, on [SummaryType]'s base so it follows the app's font. */
internal object ChatType {
    /** A turn's text. */
    @Composable
    fun bubble(): TextStyle = SummaryType.base(15.sp, 22.sp)

    /** Rows: titles, citations, menu lines. */
    @Composable
    fun row(): TextStyle = SummaryType.base(15.sp, 20.sp)

    /** Stamps, stages and other small text. */
    @Composable
    fun small(): TextStyle = SummaryType.base(13.sp, 17.sp)
}
