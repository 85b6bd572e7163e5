package video.pose.core.interval

/**
 * Size ceilings: RTM message 30 KiB, BLE payload budget 7 KiB.
 */
object V2Limits {
    /**
     * These are 7168 and 30720 bytes.
     */
    const val BLE_PAYLOAD_BUDGET_BYTES = 7 * 1024
    const val RTM_MAX_MESSAGE_BYTES = 30 * 1024
}
