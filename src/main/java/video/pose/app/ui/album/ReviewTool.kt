/*
 * Lists the review tools a user can select, with NONE as the idle state.
 */
package video.pose.app.ui.album

enum class ReviewTool { NONE, TRIM, LOOP, MARK }
