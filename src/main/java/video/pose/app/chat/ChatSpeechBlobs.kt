/*
 * Serves a voice clip's bytes for a blob id: clip first calls onNeeded to trigger the download,
 * then repeatedly calls read until it returns bytes or the wait budget runs out. Each read fetches
 * the blob row from the store and reads the file under root, returning the bytes only if every
 * check on the row and the file passes.
 */
package video.pose.app.chat

import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * 语音条的播放源：`blobId` 指向一个已下载到本地的 `audio/mpeg` blob ⇒ 回它的字节。
 *
 * 文件可能还没落盘，所以这里带一点短轮询去"等"（`onNeeded` 先把下载触上，再轮一小会儿读盘）。
 * **会阻塞调用线程**，不要在主线程上调。
 *
 * 校验：行元数据必须是 mpeg、文件大小在 1..256 KiB 内、字节长度 == `row.size` 且 sha256 吻合
 * ——任何一条不对都返回 null，不把坏字节交出去。
 */
class ChatSpeechBlobs(
    private val store: ChatStore,
    /** 每次取 clip 前调用一次以触发下载；默认空操作。 */
    private val onNeeded: (String) -> Unit = {},
    /** blob 文件根目录；null ⇒ 不读盘，恒返回 null。 */
    private val root: File? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** 轮询间隔 sleep。 */
    private val sleepMs: (Long) -> Unit = { Thread.sleep(it) },
) : SpeechBlobs {

    override fun clip(blobId: String, waitMs: Long): ByteArray? {
        // 先触一次下载，再读盘；读不到就轮询到截止时间。
        onNeeded(blobId)
        // A negative waitMs is clamped to 0, so exactly one read is attempted before returning
        // null.
        val deadline = clock() + waitMs.coerceAtLeast(0)
        while (true) {
            val hit = read(blobId)
            if (hit != null) return hit
            val left = deadline - clock()
            if (left <= 0) return null
            // An interrupted thread stops polling instead of sleeping again.
            if (Thread.currentThread().isInterrupted) return null
            // The sleep never passes the deadline: with 150 ms left it sleeps 150, not POLL_MS.
            sleepMs(minOf(POLL_MS, left))
        }
    }

    private fun read(blobId: String): ByteArray? {
        val dir = root ?: return null
        // runCatching also catches InterruptedException, so the interrupt flag is set again for
        // the check in clip to see.
        return runCatching {
            runBlocking {
                val row = store.blob(blobId) ?: return@runBlocking null
                if (row.mime != "audio/mpeg") return@runBlocking null
                // 262144 bytes is 256 KiB, and a size of 0 or less is rejected.
                if (row.size <= 0L || row.size > 262144L) return@runBlocking null
                val f = File(dir, row.path)
                val bytes = f.readBytes()
                if (bytes.size.toLong() != row.size) return@runBlocking null
                if (ChatEnvelope.sha256Hex(bytes) != row.sha256) return@runBlocking null
                bytes
            }
        }.onFailure { if (it is InterruptedException) Thread.currentThread().interrupt() }.getOrNull()
    }

    private companion object {
        const val POLL_MS = 200L
    }
}
