package video.pose.app.album

import android.content.Context
import java.io.File
import java.util.UUID
import kotlinx.coroutines.sync.withLock

/**
 * Writes [count] own-local share files through [write] (each into a temporary file, renamed once written) under
 * the share root's gate, and offers them under [title]. [write] answers the file's duration in ms. Each file is
 * held from the directory sweep until the offer is released.
 */
internal suspend fun stageOwnLocalShare(
    context: Context,
    title: String,
    count: Int,
    nowMs: Long,
    current: () -> Boolean,
    write: suspend (index: Int, temp: File) -> Long,
): AlbumShareOffer {
    val root = OwnLocalShareFiles.root(context)
    // Held through the writes, as preparing the directory removes every temporary file in it.
    val staged = OwnLocalShareFiles.gate(root).withLock {
        OwnLocalShareFiles.prepareDirectory(root, count, nowMs)
        val done = ArrayList<Pair<File, Long>>()
        try {
            for (index in 0 until count) {
                val name = UUID.randomUUID().toString()
                val temp = File(root, "$name.tmp")
                try {
                    val durationMs = write(index, temp)
                    val target = File(root, "$name.mp4")
                    check(temp.renameTo(target))
                    done += target to durationMs
                } finally {
                    temp.delete()
                }
            }
        } catch (failure: Throwable) {
            done.forEach { it.first.delete() }
            throw failure
        }
        done.onEach { OwnLocalShareFiles.hold(it.first) }
    }
    return AlbumShareOffer(
        items = staged.map { (file, durationMs) ->
            AlbumShareItem(OwnLocalShareFiles.uri(context, file.name, title), title, file.length(), durationMs)
        },
        admitted = { current() && staged.all { it.first.isFile } },
        transfer = { claim -> claim() },
        release = { staged.forEach { OwnLocalShareFiles.release(it.first) } },
    )
}
