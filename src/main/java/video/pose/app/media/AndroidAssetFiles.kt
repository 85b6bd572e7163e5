package video.pose.app.media

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardOpenOption

import video.pose.core.media.ImmutableAssetWriter

/**
 * Writes immutable assets under a root with durable atomic publication:
 * * temp file → fsync → rename → fsync(parent),
 * * the directory chain (mkdir) is made durable separately, once per directory,
 * * **re-publication of the same bytes** also fsyncs the parent: if the path
 *   already exists, the bytes must be identical and the parent fsync is
 *   repeated; different bytes are rejected.
 */
class AndroidAssetFiles(
    private val root: File,
    private val directorySync: DirectorySync = OsDirectorySync,
) : ImmutableAssetWriter, SourceDurability {

    init { OwnedMediaPath.createRoot(root) }

    /** Directories whose whole chain up to [root] has already been made durable. */
    private val durableDirectories = HashSet<File>()

    override fun writeAtomically(path: String, bytes: ByteArray) {
        val dest = OwnedMediaPath.resolve(root, path)
        val parent = checkNotNull(dest.parentFile)
        // The temp file shares dest's directory, so the rename never crosses directories;
        // TRUNCATE_EXISTING discards a leftover temp from an interrupted write.
        val temp = OwnedMediaPath.resolve(root, "$path.tmp")
        // The chain is made durable before data is written; failures here count as unpublished.
        durably(path, published = false) { ensureDurableDirectory(parent) }

        if (Files.exists(dest.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            // Already published. Re-writing the same bytes is allowed and
            // repeats the parent fsync; any other content is a mutation of
            // immutable data.
            check(dest.isFile && dest.readBytes().contentEquals(bytes)) {
                "immutable asset rewrite with different bytes: $path"
            }
            // A previous writer may have stopped after the rename but before the parent fsync, so
            // the fsync is repeated.
            durably(path, published = true) { directorySync.sync(parent) }
            return
        }
        FileChannel.open(
            temp.toPath(),
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE,
            StandardOpenOption.TRUNCATE_EXISTING,
            LinkOption.NOFOLLOW_LINKS,
        ).use { channel ->
            val buffer = ByteBuffer.wrap(bytes)
            // A single write may consume only part of the buffer.
            while (buffer.hasRemaining()) channel.write(buffer)
            // Data and metadata reach storage before the rename, so a published name never points
            // at partial content.
            channel.force(true)
        }
        // renameTo reports failure by returning false; the message block runs only then and
        // removes the temp file.
        check(temp.renameTo(dest)) {
            temp.delete()
            "atomic rename failed for $path"
        }
        // From here on the file is visible, so failures are reported as published.
        durably(path, published = true) { directorySync.sync(parent) }
    }

    /**
     * fsyncs the already published file's data and the parent directory
     * entry; idempotently repeats [writeAtomically]'s republication tail.
     */
    override fun ensureDurable(path: String) {
        val dest = OwnedMediaPath.resolve(root, path)
        val parent = checkNotNull(dest.parentFile)
        if (!Files.isRegularFile(dest.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            throw IOException("no published file at $path")
        }
        durably(path, published = true) {
            FileChannel.open(dest.toPath(), StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)
                .use { it.force(true) }
            // The directory chain is made durable once per directory.
            ensureDurableDirectory(parent)
            directorySync.sync(parent)
        }
    }

    /** Deletes the file at [path] if it exists. */
    override fun deleteIfPresent(path: String) {
        OwnedMediaPath.resolve(root, path).delete()
    }

    /** Maps IO failure to [AssetDurabilityException] with a published fact. */
    private fun durably(path: String, published: Boolean, block: () -> Unit) {
        try {
            block()
        } catch (cause: IOException) {
            throw AssetDurabilityException(
                path,
                published,
                cause is DirectorySyncUnsupportedException,
                cause,
            )
        }
    }

    /**
     * Makes the metadata of the whole directory chain from [root] down to
     * [dir] durable: missing directories are created from the top down,
     * symbolic links are rejected, then root's parent and every directory
     * above [dir] are fsynced. Already verified directories are cached.
     */
    private fun ensureDurableDirectory(dir: File) {
        synchronized(durableDirectories) { if (dir in durableDirectories) return }
        val chain = generateSequence(dir) { current ->
            if (current == root) null else current.parentFile
        }.toList().asReversed() // from root downwards
        // For root /a and dir /a/b/c the chain is [/a, /a/b, /a/b/c]; a dir outside root walks to
        // the filesystem top and fails here.
        check(chain.first() == root) { "asset directory outside root: $dir" }
        for (current in chain) {
            // isDirectory is rechecked after a failed mkdir because another writer may have
            // created it meanwhile.
            if (!current.isDirectory && !current.mkdir() && !current.isDirectory) {
                throw IOException("cannot create asset directory: $current")
            }
            // Components must be real directories: parentFile is a purely lexical walk.
            if (java.nio.file.Files.isSymbolicLink(current.toPath())) {
                throw UnsafeMediaPathException("symbolic link in asset directory: $current")
            }
        }
        // root's own entry in its parent.
        root.absoluteFile.parentFile?.let { directorySync.sync(it) }
        // Every directory above dir, so each child entry in the chain is durable.
        chain.dropLast(1).forEach(directorySync::sync)
        synchronized(durableDirectories) { durableDirectories += dir }
    }
}
