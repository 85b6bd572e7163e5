/*
 * Holds prepared clips split into an admitted list and a skipped list.
 */
package video.pose.app.ui.album

class ClipOwnLocalAdmission(val admitted: List<ClipOwnLocalPrepared>, val skipped: List<ClipOwnLocalPrepared>)
