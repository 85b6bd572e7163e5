package video.pose.app.nearby.rangetest

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class RangeProbe {

    private suspend fun resync(
        link: RangeLink,
    ): Result<Unit> = withContext(NonCancellable) { runCatching { link.close() } }

    private suspend fun upstream(
        link: RangeLink,
        burst: Int,
        target: Int,
        last: Long,
    ) = coroutineScope {
        val sendStart = clock.elapsedMs()
        val writer = launch {
            var bytes = 0
            var seq = 0
            while (true) {
                if (bytes >= target ||
                    clock.elapsedMs() - sendStart >= options.burstMs) break
                // The first frame is a short probe; later frames are capped at 4 KiB.
                val size =
                    if (seq == 0) {
                        minOf(16, target)
                    } else {
                        minOf(options.upFrameBytes, minOf(4096, target - bytes))
                    }
                val data = RangeWire.data(burst, seq, RangeWire.filler(size, seq))
                // A failed DATA send stops the writer without sending END.
                if (!sendBy(link, data, last, "DATA")) return@launch
                bytes += size
                seq += 1
            }
            // END reports the frame count and the bytes actually sent.
            sendBy(
                link,
                RangeWire.end(burst, seq, bytes),
                last,
                "END",
            )
        }
        writer.join()
    }
}
