/*
 * Builds an avcC decoder configuration record from one SPS and one PPS. Version 1, profile,
 * compatibility and level are copied from SPS bytes 1 to 3, NAL lengths are 4 bytes, and each
 * parameter set follows a 16-bit big-endian length.
 */
package video.pose.app.media.live.rtmp

import java.io.ByteArrayOutputStream

/** AVCC avcC box assembly from H.264 SPS/PPS (profile at SPS byte 1). */
internal object AvcConfigRecord {
    fun build(sps: ByteArray, pps: ByteArray): ByteArray {
        // Bytes 1 to 3 are read below, so the SPS must hold at least 4 bytes.
        require(sps.size >= 4) { "SPS too short" }
        val out = ByteArrayOutputStream()
        out.write(1)                                 // configurationVersion
        out.write(sps[1].toInt())                    // AVCProfileIndication
        out.write(sps[2].toInt())                    // compatibility
        out.write(sps[3].toInt())                    // AVCLevelIndication
        out.write(0xFF)                              // 111111 + lengthSizeMinusOne 3
        out.write(0xE1)                              // 111 + numSPS 1
        out.write(sps.size ushr 8); out.write(sps.size); out.write(sps)
        out.write(1)                                 // numPPS
        out.write(pps.size ushr 8); out.write(pps.size); out.write(pps)
        return out.toByteArray()
    }
}
