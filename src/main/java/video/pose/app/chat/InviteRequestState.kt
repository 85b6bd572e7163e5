/*
 * Three states an invite request can be in: idle, pending or failed.
 */
package video.pose.app.chat

enum class InviteRequestState { IDLE, PENDING, FAILED }
