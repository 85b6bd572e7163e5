/*
 * Stages a mark's voice recording passes through, including failure.
 */
package video.pose.app.ui.album

enum class MarkVoiceUi { IDLE, RECORDING, SEALING, SEALED, FAILED }
