/*
 * Pairs a title with a list of comparison references as one immutable value.
 */
package video.pose.app.ui.talk

import video.pose.app.album.ComparisonRef

data class TalkComparisonCard(
    val title: String,
    val sources: List<ComparisonRef>,
)
