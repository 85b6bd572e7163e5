/*
 * Wall-clock milliseconds exposed as a () -> Long function object.
 */
package video.pose.app.album

private object CurrentTimeMillisClock : () -> Long {
        override fun invoke(): Long = System.currentTimeMillis()
    }
