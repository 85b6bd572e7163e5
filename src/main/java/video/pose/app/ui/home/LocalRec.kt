/*
 * Three data-free choices: END, RECORD_HERE or NONE, in that order.
 */
package video.pose.app.ui.home

enum class LocalRec { END, RECORD_HERE, NONE }
