/*
 * Pairs a progress ETA tracker with an optional percentage, which starts as null.
 */
package video.pose.app.ui

internal class Entry {
    val eta = ProgressEta()
    var percent: Int? = null
}
