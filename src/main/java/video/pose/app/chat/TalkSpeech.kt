package video.pose.app.chat

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt

/** The MP3 audio track of a demuxed voice note, null when absent. */
fun selectMpegTrack(tracks: List<Pair<Int, String>>): Int? =
    tracks.firstOrNull { it.second == "audio/mpeg" }?.first

/** Linear resample to the decoder rate. The duration bound is checked before
 *  a single frame is produced. */
fun resamplePcm(input: ShortArray, fromRate: Int, toRate: Int, maxSamples: Int): ShortArray {
    // Empty input is refused rather than resampled to nothing.
    require(fromRate > 0 && toRate > 0 && input.isNotEmpty()) { "bad resample input $fromRate->$toRate (${input.size})" }
    if (fromRate == toRate) {
        // Returns the same array, not a copy.
        require(input.size <= maxSamples) { "speech exceeds the duration bound" }
        return input
    }
    // Long math, because size * rate overflows Int near 45k samples at 48 kHz. The result floors:
    // 100 samples from 44100 to 48000 give 108.
    val target = input.size.toLong() * toRate / fromRate
    require(target <= maxSamples) { "speech exceeds the duration bound" }
    val out = ShortArray(target.toInt())
    val step = fromRate.toDouble() / toRate
    for (i in out.indices) {
        // i * step stays below input.size, so idx is always a valid index. Past the end, the last
        // sample repeats.
        val pos = i * step
        val idx = pos.toInt()
        val frac = pos - idx
        val a = input[idx]
        val b = if (idx + 1 < input.size) input[idx + 1] else a
        out[i] = (a + (b - a) * frac).roundToInt().toShort()
    }
    return out
}

/** Parse a whole wav file. Walks the RIFF chunks, takes the `fmt` rate and the
 *  `data` payload, and refuses anything else: not PCM16 mono, a truncated or
 *  missing chunk, a `data` payload past the byte or duration bound. */
fun parseWavPcm(bytes: ByteArray, maxBytes: Int, maxSamples: Int): WavPcm {
    if (bytes.size > maxBytes) throw IllegalArgumentException("wav exceeds the byte bound")
    // 44 bytes is the RIFF/WAVE header (12) plus the fmt header and body (8 + 16) plus the data
    // header (8).
    if (bytes.size < 44 || bytes.text(0) != "RIFF" || bytes.text(8) != "WAVE") {
        throw IllegalArgumentException("not a wav file")
    }
    var sampleRate = 0
    var dataAt = -1
    var dataLen = 0
    var at = 12
    while (at + 8 <= bytes.size) {
        val id = bytes.text(at)
        val len = bytes.le32(at + 4)
        val body = at + 8
        // le32 turns sizes at or above 2^31 negative. Comparing against size - body avoids
        // overflowing body + len.
        if (len < 0 || body > bytes.size || len > bytes.size - body) {
            throw IllegalArgumentException("truncated wav chunk $id")
        }
        when (id) {
            "fmt " -> {
                // format sits at offset 0, channels at 2, rate at 4, and bits per sample at 14.
                if (len < 16) throw IllegalArgumentException("bad fmt chunk")
                val format = bytes.le16(body)
                val channels = bytes.le16(body + 2)
                sampleRate = bytes.le32(body + 4)
                val bits = bytes.le16(body + 14)
                if (format != 1 || channels != 1 || bits != 16 || sampleRate <= 0) {
                    throw IllegalArgumentException("unsupported wav format")
                }
            }
            "data" -> {
                // If several data chunks appear, the last one wins.
                dataAt = body
                dataLen = len
            }
        }
        at = body + len + (len and 1) // RIFF chunks are word aligned
    }
    // fmt may come after data, since both are checked only once the walk ends.
    if (dataAt < 0 || sampleRate <= 0) throw IllegalArgumentException("wav has no data")
    // An odd trailing byte is dropped.
    val samples = dataLen / 2
    if (samples > maxSamples) throw IllegalArgumentException("wav exceeds the duration bound")
    val out = ShortArray(samples)
    ByteBuffer.wrap(bytes, dataAt, samples * 2)
        .order(ByteOrder.LITTLE_ENDIAN)
        .asShortBuffer()
        .get(out)
    return WavPcm(sampleRate, out)
}

/** Bounded whole-file read: a regular file's bytes or null, fail-closed past
 *  [limit]. */
fun readBounded(file: File, limit: Long): ByteArray? {
    // Missing paths and directories give null instead of throwing.
    if (!file.isFile) return null
    file.inputStream().use { input ->
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        var total = 0L
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            total += n
            // Throws as soon as the running total passes the limit, before buffering the excess.
            if (total > limit) throw IllegalArgumentException("file exceeds the byte bound")
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }
}

private fun ByteArray.text(at: Int) = String(this, at, 4, Charsets.US_ASCII)
private fun ByteArray.le16(at: Int) =
    (this[at].toInt() and 0xff) or ((this[at + 1].toInt() and 0xff) shl 8)
/**
 * Signed result: a set top bit gives a negative Int.
 */
private fun ByteArray.le32(at: Int) = le16(at) or (le16(at + 2) shl 16)
