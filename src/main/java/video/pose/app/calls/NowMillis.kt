/*
 * Clock function object returning wall-clock epoch milliseconds from System.currentTimeMillis.
 */
package video.pose.app.calls

private object NowMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
