/*
 * Defines six named take phases as plain constants, with no transition rules.
 */
package video.pose.app.ui.album.player.comments

enum class TakePhase { IDLE, ARMING, RECORDING, STOPPING, PREVIEW, SENDING }
