/*
 * Names the states that a realtime channel's link StateFlow reports.
 */
package video.pose.core.command

/**
 * The built-in NONE channel never leaves IDLE.
 */
enum class RealtimeLink { IDLE, CONNECTING, CONNECTED, RECONNECTING, FAILED }
