/*
 * Wraps a UDP stream socket for SRT traffic: connect, close and the status checks pass straight
 * through, writes send a packet's data bytes, and reads return the raw received buffer unparsed.
 */
package com.pedro.srt.utils

import com.pedro.common.socket.base.SocketType
import com.pedro.common.socket.base.StreamSocket
import com.pedro.common.socket.base.UdpStreamSocket
import com.pedro.srt.srt.packets.SrtPacket

class SrtSocket(
  type: SocketType,
  host: String,
  port: Int,
  timeout: Long
) {

  /**
   * The receive size is fixed at 1500 bytes for every read.
   */
  private val socket: UdpStreamSocket = StreamSocket.createUdpSocket(type, host, port, timeout, receiveSize = 1500)

  suspend fun connect() {
    socket.connect()
  }

  suspend fun close() {
    socket.close()
  }

  fun isConnected(): Boolean {
    return socket.isConnected()
  }

  fun isReachable(): Boolean {
    return socket.isReachable()
  }

  suspend fun write(srtPacket: SrtPacket) {
    socket.write(srtPacket.data)
  }

  suspend fun readBuffer(): ByteArray {
    return socket.read()
  }
}
