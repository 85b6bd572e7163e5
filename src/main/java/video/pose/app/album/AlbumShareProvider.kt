/*
 * Serves read-only album copies to other apps. Own-local URIs resolve through OwnLocalShareFiles,
 * and a file stays held while its descriptor is open. Every other request goes through admitted(),
 * which asks the installed ReviewCacheAuthority on a small background pool with a five-second
 * limit. Admitted opens become StorageManager proxy descriptors that read through the ProviderRead
 * and are counted by ProxySlots. Queries close their read once the row is built, and install must
 * run first, or non-own-local requests fail as unavailable.
 */
package video.pose.app.album

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.ProxyFileDescriptorCallback
import android.os.storage.StorageManager
import android.system.ErrnoException
import android.system.OsConstants
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.FutureTask
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import video.pose.app.album.review.ReviewCacheAuthority

/**
 * Read-only provider for album copies.  Own-local URIs are served straight from their files; every
 * other query and file open first crosses the current review authority, so an item it does not
 * admit returns no columns or bytes.
 */
class AlbumShareProvider : ContentProvider() {
    companion object {
        /**
         * Stays null until install runs, and admitted() reports unavailable while it is null.
         */
        @Volatile private var authoritySupplier: (() -> ReviewCacheAuthority?)? = null
        /**
         * Limits live proxy descriptors to eight by default.
         */
        internal val proxySlots = ProxySlots()
        /**
         * With no core threads, at most two workers and a SynchronousQueue, nothing waits in a
         * queue: a third concurrent admission makes execute throw, and admitted() turns that into
         * FileNotFoundException. Idle workers end after 30 seconds.
         */
        private val admissions = ThreadPoolExecutor(
            0,
            2,
            30,
            TimeUnit.SECONDS,
            SynchronousQueue(),
            ThreadFactory { action -> Thread(action, "review-provider-admit").apply { isDaemon = true } },
        )
        /**
         * One looper thread, started on the first proxy open, runs every Proxy callback in turn.
         */
        private val handler: Handler by lazy {
            val thread = HandlerThread("review-proxy-read")
            thread.start()
            Handler(thread.looper)
        }

        fun install(supplier: () -> ReviewCacheAuthority) { authoritySupplier = supplier }

        /**
         * For an applicationId of a.b, the authority is a.b.albumshare.
         */
        fun authority(applicationId: String): String = "$applicationId.albumshare"

        fun albumRoot(context: Context): File = File(context.noBackupFilesDir, "album-copies")

        /** The authority has no path-addressed writer. */
        fun uriFor(context: Context, file: File, displayName: String): Uri =
            throw IllegalArgumentException("typed review source required")
        /**
         * Always throws, so no URI resolves to a file by path.
         */
        internal fun fileFor(context: Context, uri: Uri): File = throw FileNotFoundException("legacy path unavailable")
    }

    override fun onCreate(): Boolean = true
    /**
     * Blocks the calling binder thread for up to five seconds while the authority is consulted, so
     * it refuses to run on the main looper.
     */
    private fun admitted(uri: Uri, callerUid: Int): ReviewCacheAuthority.ProviderRead {
        if (Looper.myLooper() == Looper.getMainLooper()) throw FileNotFoundException("review admission requires IO")
        val source = authoritySupplier?.invoke()
            ?: throw FileNotFoundException("review unavailable")
        // The task sets produced before checking abandoned, and a failing caller sets abandoned
        // before taking produced, so at least one side closes a read that arrives too late.
        val abandoned = AtomicBoolean()
        val produced = AtomicReference<ReviewCacheAuthority.ProviderRead?>()
        val task = FutureTask {
            // FutureTask runs on the bounded background executor, never the main or proxy-read looper.
            val read = runBlocking { source.providerRead(uri, callerUid) }
            produced.set(read)
            if (abandoned.get()) {
                read?.close()
                null
            } else {
                read
            }
        }
        return try {
            admissions.execute(task)
            // A null result, whether the authority admitted nothing or the task saw abandoned, is
            // reported as unavailable like a timeout, rejection or task failure.
            task.get(5_000, TimeUnit.MILLISECONDS) ?: throw FileNotFoundException("review unavailable")
        } catch (failure: Exception) {
            abandoned.set(true)
            task.cancel(true)
            produced.getAndSet(null)?.close()
            // Restores the interrupt flag that get() cleared before the exception is replaced.
            if (failure is InterruptedException) Thread.currentThread().interrupt()
            throw FileNotFoundException("review unavailable")
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Taken first, while this thread still reflects the incoming binder call.
        val callerUid = android.os.Binder.getCallingUid()
        // Reject writable or append access before anything else.
        if (mode != "r") throw FileNotFoundException("read-only")
        // Own-local files bypass review and get an ordinary descriptor, whose close listener runs
        // on the main looper.
        if (ownRoute(uri)) {
            val file = OwnLocalShareFiles.file(requireNotNull(context), uri)
            OwnLocalShareFiles.hold(file)
            return try {
                // The hold is released when the descriptor is closed.
                ParcelFileDescriptor.open(
                    file,
                    ParcelFileDescriptor.MODE_READ_ONLY,
                    Handler(Looper.getMainLooper()),
                ) { OwnLocalShareFiles.release(file) }
            } catch (failure: Exception) {
                // Undoes the hold if the open fails, because no close listener will ever fire.
                OwnLocalShareFiles.release(file)
                throw FileNotFoundException("own-local unavailable").apply { initCause(failure) }
            }
        }
        var opened: ReviewCacheAuthority.ProviderRead? = null
        // Acquired outside the try, so a busy refusal does not release a slot it never obtained.
        val slot = proxySlots.acquire()
        return try {
            val read = admitted(uri, callerUid)
            opened = read
            // An admitted read that is already stale is closed by the catch below.
            if (!read.current()) throw FileNotFoundException("review unavailable")
            // The live byte cursor is retained until the descriptor/client releases it.
            requireNotNull(context).getSystemService(StorageManager::class.java)!!.openProxyFileDescriptor(
                ParcelFileDescriptor.MODE_READ_ONLY,
                Proxy(read) { slot.release() },
                handler,
            )
        } catch (failure: Exception) {
            // After a successful admission, ownership of cursor+slot is entirely the proxy's.  If
            // StorageManager never accepts that callback, close it here to return both resources.
            try { opened?.close() } finally { slot.release() }
            // Every failure reaches the client as FileNotFoundException, with the original kept as
            // its cause.
            throw FileNotFoundException("review unavailable").apply { initCause(failure) }
        }
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        val callerUid = android.os.Binder.getCallingUid()
        if (ownRoute(uri)) {
            val file = OwnLocalShareFiles.file(requireNotNull(context), uri)
            // With no projection, the row holds display name and size. Unknown columns get null.
            val columns = projection?.toList() ?: listOf("_display_name", "_size")
            return MatrixCursor(columns.toTypedArray()).apply {
                addRow(columns.map { when (it) {
                    "_display_name" -> uri.getQueryParameter("displayName") ?: file.name
                    "_size" -> file.length()
                    else -> null
                } })
            }
        }
        // use closes the read after the row is copied into the cursor, so the cursor keeps no live
        // reference.
        return admitted(uri, callerUid).use { read ->
            if (!read.current()) throw FileNotFoundException("review unavailable")
            val columns = projection?.toList() ?: listOf("_display_name", "_size")
            MatrixCursor(columns.toTypedArray()).apply { addRow(columns.map { column -> when (column) {
                "_display_name" -> read.displayName
                "_size" -> read.sizeBytes
                else -> null
            } }) }
        }
    }

    /**
     * Either the encoded path or the first decoded segment may carry the own-local prefix.
     */
    private fun ownRoute(uri: Uri): Boolean {
        return uri.encodedPath?.startsWith("/own-local") == true ||
            uri.pathSegments.firstOrNull()?.startsWith("own-local") == true
    }

    override fun getType(uri: Uri): String? {
        // The resolved file is discarded, but if resolution throws, getType throws too. Every
        // other URI reports video/mp4 without admission.
        if (ownRoute(uri)) OwnLocalShareFiles.file(requireNotNull(context), uri)
        return "video/mp4"
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("read-only")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("read-only")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("read-only")

    /**
     * A counting limit: acquire increments first and rolls back when over. With maximum 8, a ninth
     * concurrent acquire sees 9, drops the count back to 8 and throws.
     */
    internal class ProxySlots(private val maximum: Int = 8) {
        private val count = AtomicInteger()
        internal val held: Int get() = count.get()

        fun acquire(): Slot {
            val current = count.incrementAndGet()
            if (current > maximum) {
                count.decrementAndGet()
                throw FileNotFoundException("review busy")
            }
            return Slot()
        }

        inner class Slot {
            private val released = AtomicBoolean()
            /**
             * Idempotent, so onRelease and the openFile failure path may both call it without
             * freeing two slots.
             */
            fun release() {
                if (released.compareAndSet(false, true)) count.decrementAndGet()
            }
        }
    }

    internal class Proxy(
        private val read: ReviewCacheAuthority.ProviderRead,
        private val released: () -> Unit,
    ) : ProxyFileDescriptorCallback() {
        private val closed = AtomicBoolean()

        /**
         * Currency is checked again on each size request, so a read that stops being current fails
         * with EACCES.
         */
        override fun onGetSize(): Long =
            if (read.current()) read.sizeBytes else throw ErrnoException("review", OsConstants.EACCES)

        /**
         * Any failure inside the read, including loss of currency, is reported to the reader as
         * EACCES.
         */
        override fun onRead(offset: Long, size: Int, data: ByteArray): Int = try {
            read.read(offset, size, data)
        } catch (_: Exception) {
            throw ErrnoException("review", OsConstants.EACCES)
        }

        override fun onWrite(offset: Long, size: Int, data: ByteArray): Int =
            throw ErrnoException("review", OsConstants.EBADF)

        override fun onFsync() {
            if (!read.current()) throw ErrnoException("review", OsConstants.EACCES)
        }

        override fun onRelease() {
            // The guard makes release happen once, and finally returns the slot even if closing
            // the read throws.
            if (closed.compareAndSet(false, true)) {
                try {
                    read.close()
                } finally {
                    released()
                }
            }
        }
    }
}
