package video.pose.app.media

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Appends byte chunks to [file] on one private worker thread, returning immediately so callers
 * never wait on storage.
 *
 * The queue is hard-bounded at two chunks. A third concurrent submission means the writer has
 * fallen behind; rather than block, the writer marks itself broken and reports [failed] once
 * instead of letting the backlog grow. After [finish], no further chunk can enter the queue.
 */
class FaceTrackWriter(
    file: File,
    private val failed: () -> Unit,
    private val executor: ExecutorService = Executors.newSingleThreadExecutor {
        Thread(it, "pose-voiceover-face-file")
    },
    private val sync: (FileOutputStream) -> Unit = { it.fd.sync() }
) {
    // Only tasks on the executor touch this. With the default single-thread executor, it is
    // confined to that thread.
    private var out: FileOutputStream? = null
    private val pending = AtomicInteger()
    private val ended = AtomicBoolean()
    private val broken = AtomicBoolean()

    // The file opens on the worker so the constructor never blocks. If opening fails, out stays
    // null and queued chunks write nothing.
    init {
        executor.execute {
            try {
                out = FileOutputStream(file)
            } catch (e: Exception) {
                failure()
            }
        }
    }

    private fun failure() {
        // The compare-and-set means failed is reported at most once.
        if (broken.compareAndSet(false, true)) failed()
    }

    /** Returns false when the writer is finished or broken, or the queue is full. */
    @Synchronized
    fun append(bytes: ByteArray): Boolean {
        if (ended.get() || broken.get()) return false
        // The increment reserves a slot atomically. The count covers submitted tasks that have not
        // finished yet.
        if (pending.incrementAndGet() > 2) {
            pending.decrementAndGet()
            failure()
            return false
        }
        executor.execute {
            try {
                // Once broken, queued chunks are skipped. The finally block still releases their
                // slot.
                if (broken.get()) return@execute
                out?.let {
                    // Sync after every write so appended bytes reach stable storage.
                    it.write(bytes)
                    sync(it)
                }
            } catch (e: Exception) {
                failure()
            } finally {
                pending.decrementAndGet()
            }
        }
        return true
    }

    /** After the queued appends, syncs and closes the file, then calls [sealed] and stops the worker. */
    @Synchronized
    fun finish(sealed: () -> Unit) {
        // Only the first call schedules closing. The sealed callback of any later call never runs.
        if (!ended.compareAndSet(false, true)) return
        executor.execute {
            try {
                out?.let {
                    sync(it)
                    it.close()
                }
            } catch (e: Exception) {
                failure()
            } finally {
                out = null
                // Runs even when sync or close failed, after failed has been reported.
                sealed()
                executor.shutdown()
            }
        }
    }
}
