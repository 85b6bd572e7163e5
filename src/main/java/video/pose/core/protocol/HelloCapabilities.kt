package video.pose.core.protocol

/**
 * Capability strings advertised in Hello.
 */
object HelloCapabilities {
    const val BLE_CONTROL = "ble-control"
    /**
     * Not part of DEFAULT, so it is advertised only when added explicitly.
     */
    const val FAST_CONTROL = "fast-control"
    /** LAN transfer capability. */
    const val LAN_TRANSFER = "lan-transfer"

    /** Session state a linked device reports at hello unless told otherwise. */
    const val SESSION_LINKED = "linked"

    /** Default capability list. */
    val DEFAULT = listOf(BLE_CONTROL, LAN_TRANSFER)
}
