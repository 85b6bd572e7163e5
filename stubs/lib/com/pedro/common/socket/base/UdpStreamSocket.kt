/*
 * Stand-in for RootEncoder (not served here): a connected UDP socket sending and receiving
 * whole datagrams through java.net.DatagramSocket.
 */
package com.pedro.common.socket.base

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each call except isConnected and isReachable runs on the IO dispatcher. write and read throw
 * IllegalStateException before connect or after close. read returns at most receiveSize bytes and
 * cuts a longer datagram short.
 */
class UdpStreamSocket(
    private val host: String,
    private val port: Int,
    private val timeout: Long,
    private val receiveSize: Int,
) {
    @Volatile private var socket: DatagramSocket? = null

    suspend fun connect() = withContext(Dispatchers.IO) {
        socket = DatagramSocket().apply {
            soTimeout = timeout.toInt()
            connect(InetSocketAddress(host, port))
        }
    }

    suspend fun close() = withContext(Dispatchers.IO) {
        socket?.close()
        socket = null
    }

    fun isConnected(): Boolean = socket?.isConnected == true

    fun isReachable(): Boolean = socket?.inetAddress?.isReachable(timeout.toInt()) == true

    suspend fun write(bytes: ByteArray) = withContext(Dispatchers.IO) {
        checkNotNull(socket) { "not connected" }.send(DatagramPacket(bytes, bytes.size))
    }

    suspend fun read(): ByteArray = withContext(Dispatchers.IO) {
        val packet = DatagramPacket(ByteArray(receiveSize), receiveSize)
        checkNotNull(socket) { "not connected" }.receive(packet)
        packet.data.copyOf(packet.length)
    }
}
