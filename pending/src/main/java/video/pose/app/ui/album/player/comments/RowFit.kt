package video.pose.app.ui.album.player.comments

import androidx.compose.ui.unit.Dp

/**
 * Layout decisions for a comment row.
 *
 * - [twoLines]: whether the body takes a second line.
 * - [pill]: how the payload pill fits.
 * - [compactTag]: whether the compact kind tag is used.
 * - [field]: width available to the row's field.
 */
data class RowFit internal constructor(
    val twoLines: Boolean,
    val pill: PillFit,
    val compactTag: Boolean,
    val field: Dp,
)
