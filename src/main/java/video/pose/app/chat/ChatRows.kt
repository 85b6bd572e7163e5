/*
 * Declares one top-level string constant for chat code to share.
 */
package video.pose.app.chat

/**
 * As a const val, its value is inlined wherever it is used.
 */
const val CHAT_VIA_BLE: String = "ble"
