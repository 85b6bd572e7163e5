/*
 * Contract for chat's BLE transport: lifecycle, peer discovery, stream opening and poke.
 */
package video.pose.app.chat

import java.io.IOException
import video.pose.core.transfer.ByteStream

interface ChatBleCarrier {
    fun start()
    suspend fun stop()
    fun discoverAll(): List<ChatEndpoint.Ble>
    @Throws(IOException::class)
    suspend fun openStream(endpoint: ChatEndpoint.Ble): ByteStream
    fun poke()
}
