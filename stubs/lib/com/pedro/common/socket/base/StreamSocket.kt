/*
 * Stand-in for RootEncoder (not served here): the socket factory that SrtSocket uses, creating a
 * plain java.net UDP socket.
 */
package com.pedro.common.socket.base

object StreamSocket {
    fun createUdpSocket(
        type: SocketType,
        host: String,
        port: Int,
        timeout: Long,
        receiveSize: Int,
    ): UdpStreamSocket = UdpStreamSocket(host, port, timeout, receiveSize)
}
