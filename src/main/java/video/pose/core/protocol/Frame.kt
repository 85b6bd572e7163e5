/*
 * Converts a Frame to one byte array and back. encode writes the header length, then the
 * MessageCodec-encoded envelope, then the raw body. decode reads the length, checks that it fits,
 * decodes that span as the header and takes every byte after it as the body.
 */
package video.pose.core.protocol

import video.pose.core.util.readIntBE
import video.pose.core.util.toBytesBE

/**
 * Wire framing for one protocol message.
 *
 *   frame  = [4-byte big-endian header_len][header][body]
 *   header = encoded Envelope
 *   body   = remainder
 */
data class Frame(val header: Envelope, val body: ByteArray = EMPTY) {
    companion object {
        val EMPTY = ByteArray(0)

        fun encode(frame: Frame): ByteArray {
            val headerBytes = MessageCodec.encode(frame.header)
            val out = ByteArray(4 + headerBytes.size + frame.body.size)
            toBytesBE(headerBytes.size).copyInto(out, 0)
            headerBytes.copyInto(out, 4)
            frame.body.copyInto(out, 4 + headerBytes.size)
            return out
        }

        fun decode(bytes: ByteArray): Frame {
            require(bytes.size >= 4) { "frame too short" }
            val headerLen = readIntBE(bytes, 0)
            // A negative or oversized length fails with IllegalArgumentException. For example, a
            // length of 10 in a 12-byte frame fails because only 8 bytes follow the prefix.
            require(headerLen >= 0 && headerLen <= bytes.size - 4) { "bad header length $headerLen" }
            val header = MessageCodec.decode(bytes.copyOfRange(4, 4 + headerLen))
            // With no bytes after the header, the body is the shared EMPTY array.
            val body = if (bytes.size > 4 + headerLen) bytes.copyOfRange(4 + headerLen, bytes.size) else EMPTY
            return Frame(header, body)
        }
    }
}
