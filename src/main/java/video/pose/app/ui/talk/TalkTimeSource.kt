/*
 * Supplies the current wall-clock time in milliseconds since the Unix epoch.
 */
package video.pose.app.ui.talk

private object TalkTimeSource : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
