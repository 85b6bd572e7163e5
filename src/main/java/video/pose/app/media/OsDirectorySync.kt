/*
 * Flushes a directory's entries to storage by opening it read-only without following symlinks,
 * checking that it is a directory, and calling fsync. Errnos that mean fsync is unsupported become
 * DirectorySyncUnsupportedException, and other failures become IOException. The descriptor is
 * closed on every path after a successful open.
 */
package video.pose.app.media

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.IOException

/** Fsyncs a directory without following a symlink. */
object OsDirectorySync : DirectorySync {
    /**
     * These errnos mark the filesystem as unable to sync directories, not as a real write failure.
     */
    private val unsupportedErrnos = setOf(
        OsConstants.EINVAL,
        OsConstants.ENOSYS,
        OsConstants.ENOTSUP,
        OsConstants.EOPNOTSUPP,
    )

    override fun sync(dir: File) {
        val fd = try {
            // With O_NOFOLLOW, a symlink as the final path component makes open fail, which
            // surfaces here as IOException.
            Os.open(dir.path, OsConstants.O_RDONLY or OsConstants.O_NOFOLLOW, 0)
        } catch (error: ErrnoException) {
            throw IOException("cannot open directory for fsync: $dir", error)
        }
        var failure: IOException? = null
        try {
            // A non-directory is rejected before fsync, and its descriptor is still closed below.
            if (!OsConstants.S_ISDIR(Os.fstat(fd).st_mode)) throw IOException("not a directory: $dir")
            Os.fsync(fd)
        } catch (error: ErrnoException) {
            failure = if (error.errno in unsupportedErrnos) {
                DirectorySyncUnsupportedException(dir, error)
            } else {
                IOException("directory fsync failed: $dir", error)
            }
        } catch (error: IOException) {
            failure = error
        } catch (error: Throwable) {
            // Unexpected errors close the descriptor on a best-effort basis and then rethrow the
            // original error.
            try {
                Os.close(fd)
            } catch (ignored: ErrnoException) {
            }
            throw error
        }
        // A close failure is only reported when the fsync itself succeeded.
        try {
            Os.close(fd)
        } catch (error: ErrnoException) {
            if (failure == null) {
                failure = IOException("directory close failed after fsync: $dir", error)
            }
        }
        // The earliest failure recorded is the one thrown.
        if (failure != null) throw failure
    }
}
