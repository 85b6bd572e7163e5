/*
 * Six fixed constants whose declaration order sets each ordinal and the compareTo order.
 */
package video.pose.app.album.review

enum class ReviewReadPurpose { PLAYER, COMPARE, SHARE, EXPORT, QUERY, TOOL }
