package video.pose.app

import android.system.StructStat
import java.io.File
import java.io.FileDescriptor
import java.util.Collections
import java.util.WeakHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

/**
 * The host's part of a directory fsync: Robolectric's Os.open reads files only, so a directory
 * opens to a descriptor that fstat reports as that directory (fsync on it is the host's no-op).
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class DirectoryOpenShadow : ShadowLinux() {
    private val directories = Collections.synchronizedMap(WeakHashMap<FileDescriptor, String>())

    @Implementation
    override fun open(path: String, flags: Int, mode: Int): FileDescriptor =
        if (File(path).isDirectory) FileDescriptor().also { directories[it] = path } else super.open(path, flags, mode)

    @Implementation
    override fun fstat(fd: FileDescriptor): StructStat = directories[fd]?.let { stat(it) } ?: super.fstat(fd)
}
