/*
 * Sealing lets RtmV2Wire's when branches cover every message kind exhaustively.
 */
package video.pose.core.interval

sealed interface RtmV2Message
