package video.pose.app.album.nearby

import kotlinx.coroutines.delay
import video.pose.core.interval.RunKey
import video.pose.core.media.SealedAsset
import video.pose.core.transfer.SecureChannel

// Paced sending of an asset's bytes over a secure channel, with busy and end
// signalling, plus the small holder and session types that the server keeps.
class NearbyAlbumServer(
    private val recording: () -> Boolean,
    private val nowMs: () -> Long,
    private val rateBps: Long,
    internal val report: (String) -> Unit,
) {

    // Chunks are paced to rateBps; the send budget may lag at most one second
    // behind the clock. Unless live, an active recording aborts with busy.
    private suspend fun send(channel: SecureChannel, bytes: ByteArray, live: Boolean = false) {
        channel.sendRaw(AlbumWire.asset(bytes.size))
        var sent = 0
        var due = nowMs()
        while (sent < bytes.size) {
            // Checked before every chunk, so busy can follow the header and some data, and end is
            // then never sent.
            if (!live && recording()) {
                channel.sendRaw(AlbumWire.busy())
                report.invoke("event=busy at=frame offset=$sent")
                return
            }
            val n = minOf(65536, bytes.size - sent)
            channel.sendRaw(AlbumWire.data(bytes, sent, n))
            sent += n
            val now = nowMs()
            // At 8,000,000 bps a full 65536-byte chunk adds 65536*8000/8,000,000 = 65 ms, with
            // integer division dropping the fraction. The clamp to now-1000 limits catch-up after
            // a stall to one second of unpaced bursts.
            due = maxOf(due, now - 1000) + n * 8000L / rateBps
            if (due > now) delay(due - now)
        }
        channel.sendRaw(AlbumWire.end())
    }

    private class Held(val run: RunKey, val peer: String, val assets: Map<String, SealedAsset>)

    internal class Session(val close: suspend () -> Unit) {
        @Volatile
        var invalid = false

        @Volatile
        var exchangeId: String? = null

        @Volatile
        var peer: String? = null
    }

    companion object
}
