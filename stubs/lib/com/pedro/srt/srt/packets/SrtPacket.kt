/* Stand-in for RootEncoder (not served here): an encoded SRT packet, as the bytes sent. */
package com.pedro.srt.srt.packets

open class SrtPacket(val data: ByteArray)
