/*
 * Bundles one row's values: optional text fields, one optional review mark, an integer count and
 * two flags.
 */
package video.pose.app.ui.album

import video.pose.app.album.ClipReviewMark

/**
 * As a data class it compares by value and supports copy; noteEditor may be left out and defaults
 * to null.
 */
data class TrainingRowFacts(
    val title: String,
    val clock: String?,
    val duration: String?,
    val note: String?,
    val firstMark: ClipReviewMark?,
    val moreMarks: Int,
    val favorite: Boolean,
    val tag: String?,
    val trimmed: Boolean,
    val noteEditor: String? = null,
)
