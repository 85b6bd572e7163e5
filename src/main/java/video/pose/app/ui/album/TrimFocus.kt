/*
 * Enumerates two constants, TRIM and CROP, naming the trim focus values.
 */
package video.pose.app.ui.album

enum class TrimFocus { TRIM, CROP }
