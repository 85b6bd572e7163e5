/*
 * Picks which CallAvoid slot, bar or composer, a callAvoid modifier reports bounds into.
 */
package video.pose.app.ui.calls

enum class AvoidKind { BAR, COMPOSER }
