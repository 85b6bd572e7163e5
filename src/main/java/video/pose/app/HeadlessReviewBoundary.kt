/*
 * Wraps the graph's reviewPlaybackBoundary as a function value that takes a ReviewReadInvalidation
 * and returns nothing.
 */
package video.pose.app

import video.pose.app.album.review.ReviewReadInvalidation

internal fun headlessReviewBoundary(graph: AppGraph): (ReviewReadInvalidation) -> Unit = graph::reviewPlaybackBoundary
