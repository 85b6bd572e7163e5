package video.pose.app.ui.calls

import kotlin.math.abs

/** Orders candidate Y origins nearest the live tab first. */
internal class TabDistanceComparator(
    private val tabY: Float,
) : Comparator<Number> {
    /**
     * Compares absolute distance, so origins above and below the tab tie at equal offsets.
     */
    override fun compare(a: Number, b: Number): Int =
        (abs(a.toFloat() - tabY)).compareTo(abs(b.toFloat() - tabY))
}
