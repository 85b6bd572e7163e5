/*
 * Declares the three LandBarMode values FULL, OVERFLOW and STACKED, with no behavior of their own.
 */
package video.pose.app.ui.album.player

enum class LandBarMode { FULL, OVERFLOW, STACKED }
