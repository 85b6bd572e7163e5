package video.pose.app.media

import android.system.ErrnoException
import android.system.OsConstants
import video.pose.core.media.ImmutableAssetWriter
import video.pose.core.media.StorageFullException

/**
 * Wraps the platform asset writer so that a full disk (ENOSPC) or a full
 * quota (EDQUOT) surfaces as the typed [StorageFullException] instead of the
 * generic platform error. The causal chain is checked, so a typed error stays
 * typed however many wrappers surround it.
 */
class StorageTypedAssetWriter(
    private val delegate: ImmutableAssetWriter,
    private val isFull: (errno: Int) -> Boolean = { errno ->
        errno == OsConstants.ENOSPC || errno == OsConstants.EDQUOT
    },
) : ImmutableAssetWriter {

    /** @see ImmutableAssetWriter.writeAtomically */
    override fun writeAtomically(path: String, bytes: ByteArray) {
        // Any link of the causal chain counts, so a wrapped ErrnoException still maps; errno
        // values the predicate rejects do not.
        try {
            delegate.writeAtomically(path, bytes)
        } catch (e: Exception) {
            val full = e.causes().any { it is ErrnoException && isFull(it.errno) }
            // The original exception stays as the cause, keeping its errno and stack.
            if (full) throw StorageFullException("no space left for the asset write", e)
            // Everything else is rethrown unchanged.
            throw e
        }
    }

    /** @see ImmutableAssetWriter.deleteIfPresent */
    override fun deleteIfPresent(path: String) = delegate.deleteIfPresent(path)
}
