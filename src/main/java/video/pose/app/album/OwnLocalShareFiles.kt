/*
 * Maps app-owned share content URIs to files in a no-backup directory and keeps that directory
 * bounded. `uri` builds a URI from a UUID-style `.mp4` name, and `file` reverses it, rejecting any
 * deviation in scheme, authority, path, query or `displayName` before confirming the file lies
 * under the root without symlinks. `hold` and `release` keep per-path counts under `lock`, and
 * `prepareDirectory` will not delete an expired file whose count is nonzero. `gate` hands out one
 * `Mutex` per root, which `sweepTemporaries` takes before deleting leftover `.tmp` files.
 */
package video.pose.app.album

import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.Files
import java.nio.file.LinkOption
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// App files served as content URIs of the form .../own-local/<uuid>.mp4.
// The file name, not a caller-supplied path, maps into a dedicated no-backup
// directory. `displayName` is optional, untrusted display metadata and is
// rejected when too long or when it contains NUL or control characters.
internal object OwnLocalShareFiles {
    /**
     * 24 hours; a session file whose lastModified is at or before `now` minus this is eligible for
     * deletion.
     */
    const val MAX_AGE_MS = 86_400_000L
    private val sessionPattern = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.mp4")
    private val tempPattern = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.tmp")
    private val lock = Any()
    /**
     * Per-path hold counts, read and written only while synchronized on `lock`.
     */
    private val held = HashMap<String, Int>()
    /**
     * One Mutex per root path, created on first request and never removed.
     */
    private val gates = HashMap<String, Mutex>()

    /**
     * Masks the hash to 30 bits, then sets bit 30, so the result is always in
     * 0x4000_0000..0x7FFF_FFFF; a hash of -1 gives 0x7FFF_FFFF.
     */
    fun notificationId(name: String): Int =
        name.hashCode() and 0x3FFF_FFFF or 0x4000_0000

    fun root(context: Context): File = File(context.noBackupFilesDir.canonicalFile, "album-own-share")

    fun gate(root: File): Mutex = synchronized(lock) {
        gates[root.path] ?: Mutex().also { gates[root.path] = it }
    }

    fun hold(file: File) { synchronized(lock) { held[file.path] = (held[file.path] ?: 0) + 1 } }

    /**
     * A path with no entry is ignored, and a count of 1 removes the key instead of leaving a zero.
     */
    fun release(file: File) { synchronized(lock) {
        val count = held[file.path] ?: return; if (count <= 1) held.remove(file.path) else held[file.path] = count - 1
    } }

    /**
     * Throws IllegalArgumentException unless `file` is strictly below `root`, or is `root` when
     * `directory` is true, and is the expected node type without following links.
     */
    fun requirePath(root: File, file: File, directory: Boolean) {
        val rootPath = root.absoluteFile.toPath().normalize(); val absolute = file.absoluteFile.toPath().normalize()
        require((absolute.startsWith(rootPath) && absolute != rootPath) || (directory && absolute == rootPath))
        var cursor = rootPath
        require(!Files.isSymbolicLink(cursor))
        // Each component from the root down is tested, so a symlink at any depth is rejected.
        for (part in rootPath.relativize(absolute)) { cursor = cursor.resolve(part); require(!Files.isSymbolicLink(cursor)) }
        // Canonical resolution must give the same path, which rejects any remaining aliasing.
        require(file.canonicalFile.toPath() == absolute)
        val ok = if (directory) Files.isDirectory(absolute, LinkOption.NOFOLLOW_LINKS)
        else Files.isRegularFile(absolute, LinkOption.NOFOLLOW_LINKS)
        require(ok)
    }

    /**
     * `reserve` is how many new entries the caller will add; after cleanup, the surviving entries
     * plus `reserve` must not exceed 256.
     */
    fun prepareDirectory(root: File, reserve: Int, now: Long, notifications: NotificationManager? = null) {
        require(reserve in 1..32)
        check(root.exists() || root.mkdir()); requirePath(root, root, true)
        val entries = ArrayList<File>()
        // Listing a 257th entry fails the check, so a directory already over the limit throws
        // before any cleanup.
        Files.newDirectoryStream(root.toPath()).use { stream ->
            for (path in stream) { check(entries.size < 256); entries.add(path.toFile()) }
        }
        entries.forEach { file ->
            if (tempPattern.matches(file.name) && !Files.isSymbolicLink(file.toPath()) && file.isFile) {
                file.delete(); return@forEach
            }
            // A lastModified of 0 is treated as unknown and never expires.
            if (sessionPattern.matches(file.name) && !Files.isSymbolicLink(file.toPath()) && file.isFile &&
                file.lastModified() > 0L && file.lastModified() <= now - MAX_AGE_MS
            ) synchronized(lock) {
                if ((held[file.path] ?: 0) == 0 && file.delete()) {
                    runCatching { notifications?.cancel(notificationId(file.name)) }
                }
            }
        }
        // Deleted entries no longer exist and drop out; for example 250 entries, 10 deleted,
        // reserve 4 gives 244, which passes.
        check(entries.count { Files.exists(it.toPath(), LinkOption.NOFOLLOW_LINKS) } + reserve <= 256)
    }

    /**
     * Returns quietly when the root is missing, and swallows any listing or deletion error.
     */
    suspend fun sweepTemporaries(context: Context) {
        val root = root(context); if (!root.isDirectory) return
        val mutex = gate(root); mutex.withLock {
            runCatching {
                Files.newDirectoryStream(root.toPath()).use { stream ->
                    for (path in stream) if (tempPattern.matches(path.fileName.toString()) && !Files.isSymbolicLink(path) && Files.isRegularFile(path)) path.toFile().delete()
                }
            }
        }
    }

    /**
     * `displayName` is cut to 200 characters to match the limit in `file`, but control characters
     * are not removed here.
     */
    fun uri(context: Context, name: String, displayName: String): Uri {
        require(sessionPattern.matches(name))
        return Uri.Builder().scheme("content").authority(AlbumShareProvider.authority(context.packageName))
            .appendPath("own-local").appendPath(name)
            .appendQueryParameter("displayName", displayName.take(200)).build()
    }

    fun file(context: Context, uri: Uri): File {
        val segments = uri.pathSegments
        // The encodedPath comparison rejects percent-encoded forms of the same segments.
        if (uri.scheme != "content" || uri.authority != AlbumShareProvider.authority(context.packageName) ||
            uri.fragment != null || segments.size != 2 || segments[0] != "own-local" ||
            !sessionPattern.matches(segments[1]) || uri.encodedPath != "/own-local/${segments[1]}" ||
            uri.queryParameterNames.any { it != "displayName" } || uri.getQueryParameters("displayName").size > 1
        ) throw FileNotFoundException("own-local unavailable")
        val displayName = uri.getQueryParameter("displayName")
        if (displayName != null && (displayName.length > 200 || displayName.any { it == '\u0000' || it.isISOControl() }))
            throw FileNotFoundException("own-local unavailable")
        val root = root(context); val file = File(root, segments[1])
        // An empty file fails too; every failure surfaces as the same FileNotFoundException.
        try { requirePath(root, file, false); check(file.length() > 0L) } catch (error: Exception) {
            throw FileNotFoundException("own-local unavailable")
        }
        return file
    }
}
