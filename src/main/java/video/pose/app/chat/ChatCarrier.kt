/*
 * Each carrier has a fixed rank: LAN 0, AWARE 1, BLE 2.
 */
package video.pose.app.chat

enum class ChatCarrier {
    LAN,
    AWARE,
    BLE;

    val rank: Int get() = when (this) {
        LAN -> 0
        AWARE -> 1
        BLE -> 2
    }
}
