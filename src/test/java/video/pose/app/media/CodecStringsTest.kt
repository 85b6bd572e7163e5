package video.pose.app.media

import org.junit.Assert.assertEquals
import org.junit.Test

class CodecStringsTest {
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test fun hevcReadsProfileCompatibilityTierLevelAndConstraints() {
        // Main profile, compatibility flags 0x60000000, level 123, constraint byte 0xB0.
        val main = bytes(1, 0x01, 0x60, 0, 0, 0, 0xB0, 0, 0, 0, 0, 0, 123)
        assertEquals("hvc1.1.6.L123.B0", CodecStrings.hevc("hvc1", main))
        // High tier, profile space 1 and Main 10 flags.
        val high = bytes(1, 0x62, 0x20, 0, 0, 0, 0x90, 0, 0, 0, 0, 0, 150)
        assertEquals("hev1.A2.4.H150.90", CodecStrings.hevc("hev1", high))
    }

    @Test fun av1AndAacStrings() {
        assertEquals("av01.0.09M.08", CodecStrings.av1(bytes(0x81, 0x09, 0x0C, 0)))
        assertEquals("av01.2.13H.12", CodecStrings.av1(bytes(0x81, 0x4D, 0xE0, 0)))
        // AAC-LC 48 kHz mono, and an escaped object type (31 → 32 + 10).
        assertEquals("mp4a.40.2", CodecStrings.aac(bytes(0x11, 0x88)))
        assertEquals("mp4a.40.42", CodecStrings.aac(bytes(0xF9, 0x40)))
    }
}
