/*
 * Reports space figures for two directories, plus an OS low-storage flag and a monotonic
 * timestamp. observe reads the low-storage flag once and stamps the same value on both volume
 * observations, then records nowMs. Each directory's attributes are read without following links
 * before its figures are taken. A symlink or non-directory throws IOException, while failures in
 * the low-storage or volume-id lookups fall back to false or null. create wires in StatFs, the
 * StorageManager UUID lookup and the sticky broadcast check.
 */
package video.pose.app.media

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.StatFs
import android.os.SystemClock
import android.os.storage.StorageManager
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.BasicFileAttributes
import video.pose.core.media.MediaStorageProbe
import video.pose.core.media.StorageObservation
import video.pose.core.media.StorageVolumeObservation

/**
 * Production I/O and OS-signal adapter for [MediaStorageProbe].  It hard-codes
 * no protected directory paths and does not interpret the volume identifier; the
 * caller supplies the already configured service-owned directories.
 */
class AndroidMediaStorageProbe internal constructor(
    private val mediaRoot: File,
    private val metadataDir: File,
    private val volumeIdOf: (File) -> String?,
    private val systemLow: () -> Boolean,
    private val statOf: (File) -> VolumeStat = ::statFs,
    private val nowMs: () -> Long = SystemClock::elapsedRealtime,
) : MediaStorageProbe {
    override fun observe(): StorageObservation {
        // A failing low-storage query counts as not low, so it never aborts the whole observation.
        val low = try {
            systemLow()
        } catch (e: Exception) {
            false
        }
        // The media root is observed before the metadata directory, and an IOException from either
        // one propagates out of observe.
        return StorageObservation(
            volume(mediaRoot, low),
            volume(metadataDir, low),
            nowMs(),
        )
    }

    private fun volume(dir: File, low: Boolean): StorageVolumeObservation {
        val attributes = Files.readAttributes(
            dir.toPath(),
            BasicFileAttributes::class.java,
            LinkOption.NOFOLLOW_LINKS,
        )
        // Because links are not followed, a symlink pointing at a real directory is still rejected
        // here.
        if (attributes.isSymbolicLink || !attributes.isDirectory) {
            throw IOException("storage path is not a real directory: ${dir.name}")
        }
        val stat = statOf(dir)
        // A null id means the volume is unknown, either because the lookup threw or because it
        // returned no id.
        val volumeId = try {
            volumeIdOf(dir)
        } catch (e: Exception) {
            null
        }
        return StorageVolumeObservation(
            availableBytes = stat.availableBytes,
            freeBytes = stat.freeBytes,
            totalBytes = stat.totalBytes,
            allocationBlockBytes = stat.blockBytes,
            volumeId = volumeId,
            systemLow = low,
        )
    }

    /**
     * All four figures are byte counts; blockBytes is the filesystem block size and becomes
     * allocationBlockBytes.
     */
    data class VolumeStat(
        val availableBytes: Long,
        val freeBytes: Long,
        val totalBytes: Long,
        val blockBytes: Long,
    )

    companion object {
        fun statFs(dir: File): VolumeStat {
            val fs = StatFs(dir.path)
            return VolumeStat(
                availableBytes = fs.availableBytes,
                freeBytes = fs.freeBytes,
                totalBytes = fs.totalBytes,
                blockBytes = fs.blockSizeLong,
            )
        }

        fun create(context: Context, mediaRoot: File, metadataDir: File): AndroidMediaStorageProbe {
            val app = context.applicationContext
            // If the manager is null, every volume id the probe reports is null.
            val manager = app.getSystemService(StorageManager::class.java)
            return AndroidMediaStorageProbe(
                mediaRoot = mediaRoot,
                metadataDir = metadataDir,
                volumeIdOf = { dir -> manager?.getUuidForPath(dir)?.toString() },
                systemLow = {
                    // The sticky low-storage broadcast is present only while storage is low.
                    app.registerReceiver(
                        null,
                        IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW),
                    ) != null
                },
            )
        }
    }
}

/**
 * Yields this throwable followed by its chain of causes, capped at 16 entries so a cyclic cause
 * chain still ends.
 */
internal fun Throwable.causes(): Sequence<Throwable> =
    generateSequence(this) { it.cause }.take(16)
