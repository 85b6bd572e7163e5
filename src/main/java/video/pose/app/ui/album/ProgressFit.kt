package video.pose.app.ui.album

import androidx.compose.ui.unit.Dp

/** How the progress grid fits: the number of times shown, whether its cells are small, and its padding and gap. */
class ProgressFit(val times: Int, val small: Boolean, val pad: Dp, val gap: Dp)
