/*
 * Bundles a percent value, an optional seconds count and a label.
 */
package video.pose.app.ui.media

data class LinkOverall(val pct: Int, val etaSec: Int?, val label: String)
