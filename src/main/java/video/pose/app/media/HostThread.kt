/*
 * Declares the scheduling calls used to run media work on one host thread: normal queueing, a jump
 * to the front, delayed work and shutdown.
 */
package video.pose.app.media

/** Scheduling surface: FIFO posting, a front-of-queue post, delayed work and quit. */
internal interface HostThread {
    fun post(work: () -> Unit): Boolean

    /** Work that runs ahead of what is already queued. */
    fun postFront(work: () -> Unit): Boolean

    fun postDelayed(ms: Long, work: () -> Unit): Boolean

    fun quit()
}
