/*
 * Runs reader tasks on a bounded pool and tells the reader whenever one ends.
 */
package video.pose.app.media.playback

import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * With no core threads and a handoff queue, a task needs a free thread under maximumPoolSize or
 * goes to the handler.
 */
internal class ReaderExecutor(
    private val reader: VerifiedOriginalByteReader,
    maximumPoolSize: Int,
    unit: TimeUnit,
    queue: SynchronousQueue<Runnable>,
    threadFactory: ThreadFactory,
    handler: RejectedExecutionHandler,
) : ThreadPoolExecutor(0, maximumPoolSize, 30L, unit, queue, threadFactory, handler) {
    /**
     * Runs on the worker thread after every task, even one that threw.
     */
    override fun afterExecute(task: Runnable?, failure: Throwable?) {
        reader.afterTask()
    }
}
