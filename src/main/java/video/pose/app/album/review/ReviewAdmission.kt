/*
 * Pairs a review principal with a numeric ticket, and data-class equality compares both.
 */
package video.pose.app.album.review

public data class ReviewAdmission(val principal: ReviewPrincipal, val ticket: Long)
