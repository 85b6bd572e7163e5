package video.pose.app.ui.album

/**
 * One tool cell of the phone draw column.
 */
enum class PhoneDrawCell { PEN, LINE, ARROW, CIRCLE, ANGLE, LEVEL, TEXT, TIMER }
