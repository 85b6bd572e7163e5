package video.pose.app.ui.album

import androidx.compose.ui.geometry.Offset

/** The centers of the dots at a line's ends, and the radius they are drawn with. */
class LineEndDots(val centers: List<Offset>, val radius: Float)
