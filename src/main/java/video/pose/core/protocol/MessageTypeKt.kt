@file:JvmName("MessageTypeKt")

package video.pose.core.protocol

/**
 * Version of the message protocol.
 */
const val PROTOCOL_VERSION = 1
